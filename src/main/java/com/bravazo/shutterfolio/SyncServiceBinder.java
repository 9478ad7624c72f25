/*
 * Contract for controlling the sync service: cancelling all work or one upload, clearing, checking
 * status, reading uploads, and attaching upload, download and per-upload listeners.
 */
package com.bravazo.shutterfolio;

import com.bravazo.shutterfolio.data.UploadData;

import java.util.List;

public interface SyncServiceBinder {
	void cancel();
	void cancel(UploadData upload);
	void clear();
	boolean isRunning();
	String getLastStatus();
	List<UploadData> getUploadData();
	void setUploadServiceListener(UploadServiceListener listener);
	void setDownloadServiceListener(DownloadServiceListener listener);
	void removeDownloadServiceListener();
	void setListener(UploadData uploadData, UploadListener listener);
}
