/*
 * Callback for objects told when the set of downloads changes.
 */
package com.bravazo.shutterfolio;

public interface DownloadServiceListener
{
	void downloadsChanged();
}
