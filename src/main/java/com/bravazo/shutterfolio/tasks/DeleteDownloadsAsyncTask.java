/*
 * Empties the app's storage location in the background and recreates its root. It then recounts
 * what remains and saves the per-user sync statistics in preferences. onPostExecute stops the
 * SyncStatsActivity's progress and repopulates it. Errors are only printed.
 */
package com.bravazo.shutterfolio.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private SyncStatsActivity m_activity = null;
	/**
	 * Running totals filled in by count(): file counts and byte sizes, split into thumbnails and
	 * photos.
	 */
	class Counter {
		int thumbnails = 0;
		int photos = 0;
		long thumbnailSizes = 0;
		long photoSizes = 0;
	}
	public DeleteDownloadsAsyncTask(SyncStatsActivity activity) {
		m_activity = activity;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			String file = SDKHelper.getDataDirectoryProperty(m_activity);
			File ad = new File(file + SDKHelper.getStorageLocation(m_activity));
			delete(ad);
			// delete() removes the root directory itself, so the root is made again here.
			ad.mkdir();
			// After a full delete the root is empty and all counts stay 0. They are only nonzero
			// when the delete was cancelled partway.
			int albums = 0;
			String[] m = ad.list();
			if (m != null && m.length != 0)
				albums = m.length;
			Counter counter = new Counter();
			count(ad, counter);			
			// Each key gets the current user appended, with "" when there is none. For example,
			// user "ann" writes "SyncAlbumsann".
			String user = prefs.getString("currentUser", null);
			if (user == null)
				user = "";
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("SyncAlbums"+user, albums);
			edit.putInt("SyncThumbnails"+user, counter.thumbnails);
			edit.putInt("SyncPrints"+user, counter.photos);
			edit.putLong("SyncThumbSize"+user, counter.thumbnailSizes);
			edit.putLong("SyncPrintSize"+user, counter.photoSizes);
			SDKHelper.commit(edit);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		m_activity.stopProgress();
		m_activity.populate();
	}
	
	private void delete(File file) {
		if (file != null) {
			File[] liste = file.listFiles();
			if (liste != null) {
				for (File toDelete : liste) {
					if (isCancelled())
						return;
					if (toDelete.isDirectory())
						delete(toDelete);
	                else {
						Log.i("shutterfolio", "SyncService - Deleting file: " + toDelete.getAbsolutePath());
		                toDelete.delete();
	                }
				}
			}
			file.delete();
		}
	}
	
	private void count(File file, Counter counter) {
		if (file != null) {
			File[] liste = file.listFiles();
			if (liste != null) {
				for (File toCount : liste) {
					// A cancel stops this level. Parent levels then check isCancelled in their own
					// loops and stop too.
					if (isCancelled())
						break;
					if (toCount.isDirectory())
						count(toCount, counter);
	                else {
	                	// indexOf must be above 0, so "x-Ti.jpg" counts as a thumbnail while a
	                	// name starting with "-Ti" counts as a photo.
	                	if (toCount.getName().indexOf("-Ti") > 0) {
	                		counter.thumbnails++;
	                		counter.thumbnailSizes += toCount.length();
	                	}
	                	else {
	                		counter.photos++;
	                		counter.photoSizes += toCount.length();
	                	}
	                }
				}
			}
		}
	}

}
