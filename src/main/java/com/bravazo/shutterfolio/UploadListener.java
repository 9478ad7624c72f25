/*
 * Callback notified with an UploadData item whenever that item changes.
 */
package com.bravazo.shutterfolio;

import com.bravazo.shutterfolio.data.UploadData;

public interface UploadListener {
	public void changed(UploadData uploadData);
}
