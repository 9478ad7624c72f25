/*
 * Contract for an owner that keeps a progress dialog and can stop it.
 */
package com.bravazo.shutterfolio;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress {
	void setProgress (MaterialDialog progress);
	void stopProgress ();
}
