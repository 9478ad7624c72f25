/*
 * Callback the uploading screen implements so that it can redraw when uploads change.
 */
package com.bravazo.shutterfolio;

public interface UploadServiceListener {
	public void uploadsChanged();
}
