/*
 * Moves the app's files from one storage location to another in the background, then stores the
 * new location under the "storageLocation" preference. For the whole move it holds a partial wake
 * lock and sets the system property "piccancel", and the finally block removes both. cancel() sets
 * a flag that is checked before the move starts and before each entry and file. Errors are shown
 * in a dialog on the UI thread whose OK button finishes the activity with RESULT_CANCELED.
 * Otherwise onPostExecute finishes with RESULT_OK on success or RESULT_CANCELED after a cancel.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.LocationMoveActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationMoveAsyncTask extends AsyncTask<Object, Void, Object> {
	private LocationMoveActivity m_activity = null;
	private String m_oldLocation = null;
	private String m_newLocation = null;
	/**
	 * Set by cancel() and polled by the worker loop. Once it is set, the preference is not
	 * updated.
	 */
	private boolean m_cancel = false;
	private Throwable m_exception = null;
	
	public LocationMoveAsyncTask(LocationMoveActivity activity, String oldLocation, String newLocation) {
		m_activity = activity;
		m_oldLocation = oldLocation;
		m_newLocation = newLocation;
	}
	
	public void cancel() {
		m_cancel = true;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// A cancel before the task starts returns null, which onPostExecute turns into
		// RESULT_CANCELED.
		if (m_cancel)
			return null;
		PowerManager.WakeLock wl = null;
		// The same name serves as the wake lock tag prefix ("piccancelWakeLock") and as the system
		// property key.
		String prop = "piccancel";
		try {
			try {
				PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,prop + "WakeLock");
				if (!wl.isHeld()) {
					wl.acquire();
					SmugMug.log("acquired wake lock");
				}
			} catch(Throwable e) {
				SmugMug.log("unable to get wake lock", e);
			}
			System.setProperty(prop, "true");
			Thread.sleep(1000);
			
			
			String oldPrefix = SDKHelper.getStorageLocationPrefix(m_oldLocation);
			String newPrefix = SDKHelper.getStorageLocationPrefix(m_newLocation);

			// Each directory is the location, then its storage prefix, then the app id, then
			// "/files/".
			File oldDir = new File(m_oldLocation + oldPrefix + SDKHelper.getAppId() + "/files/");
			File newDir = new File(m_newLocation + newPrefix + SDKHelper.getAppId() + "/files/");
			// If the target cannot be created, the error dialog is shown and an exception is
			// stored. The finally block then leaves the preference alone, and onPostExecute does
			// nothing, so the dialog's button finishes the activity.
			if (!newDir.exists() && !newDir.mkdirs()) {
				m_activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new MaterialDialog.Builder(m_activity)
							.title("Error")
							.content("Unable to create directories at new location.  Is the location read only?")
							.positiveText(R.string.dialog_ok)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog,
										@NonNull DialogAction which) {
									m_activity.setResult(Activity.RESULT_CANCELED);
									m_activity.finish();
								}
							})
							.cancelable(false)
							.show();
					}
				});
				m_exception = new IOException("Unable to create directories at new location");
				return null;
			}
			{
				String[] survey = oldDir.list();
				// list returns null when oldDir is not a readable directory. That gives zero
				// entries, and the move still counts as a success, so the new location is stored.
				int albums = survey != null ? survey.length : 0;
				int upCount = 1;
				if (survey != null) {
					for (String file : survey) {
						// Progress is 1-based and is reported before the skip check, so with 3
						// entries it reports 1/3, 2/3 and 3/3, including skipped entries.
						m_activity.updateAlbumProgress(upCount++, albums);
						if (m_cancel)
							return null;
						// album and image caches are not moved
						if (file != null && (file.startsWith("ALBUMS") || file.startsWith("IMAGES")))
							continue;
						File sub = new File(oldDir, file);
						File nSub = new File(newDir, file);
						// For a subdirectory, each child goes through move(). The delete that
						// follows removes the directory only if it ended up empty.
						if (sub.isDirectory()) {
							nSub.mkdirs();
							String[] survey2 = sub.list();
							if (survey2 != null) {
								int fileCount = survey2.length;
								int fileUpCount = 1;
								for (String file2 : survey2) {
									m_activity.updateImageProgress(fileUpCount++, fileCount);
									if (m_cancel)
										return null;
									File subfile2 = new File(sub, file2);
									File nsubfile2 = new File(nSub, file2);
									move(subfile2, nsubfile2);
								}
							}
							sub.delete();
						} else {
							move(sub, nSub);
						}
					}
				}
			}
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
			edit.putString("storageLocation", m_newLocation);
			SDKHelper.commit(edit);
		} catch (Throwable t) {
			SmugMug.log("Exception during move", t);
			m_exception = t;
			final Throwable tCopy = t;
			
			m_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new MaterialDialog.Builder(m_activity)
						.title("Error")
						.content("An error occurred during the move: " + tCopy.getLocalizedMessage())
						.positiveText(R.string.dialog_ok)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog,
									@NonNull DialogAction which) {
								m_activity.setResult(Activity.RESULT_CANCELED);
								m_activity.finish();
							}
						})
						.cancelable(false)
						.show();
				}
			});
			return null;
			
		} finally {
			// After an error or a cancel the files stay where they were, and so does the location.
			if (m_exception == null && !m_cancel) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
			edit.putString("storageLocation", m_newLocation);
			SDKHelper.commit(edit);
			}
			// These cleanup steps run on every exit path, including cancels and early returns.
			System.getProperties().remove(prop);
			if (wl != null)
				wl.release();
		}
		// A non-null result tells onPostExecute that the move completed.
		return new Object();
	}

	/**
	 * Moves recursively. A directory is recreated at the target, its children are moved, and then
	 * the directory is deleted if it is empty. A file is copied in 8 KB chunks and its source
	 * deleted, but only when the target does not already exist; otherwise the source stays in
	 * place. I/O errors propagate to the catch block in doInBackground.
	 */
	public void move(File sub, File nSub) throws Throwable {
		if (sub.isDirectory()) {
            nSub.mkdirs();
            String[] survey = sub.list();
            if (survey != null) {
                for (String file : survey) {
                    String sname = file;
                    File ssub = new File(sub, sname);
                    File nssub = new File(nSub, sname);
                    move(ssub, nssub);
                }
            }
            sub.delete();
    	} else if (!nSub.exists()) {
			FileInputStream is = new FileInputStream(sub);
			FileOutputStream os = new FileOutputStream(nSub);
			byte[] buffer = new byte[8192];
			while (true) {
				int len = is.read(buffer);
				if (len > 0)
					os.write(buffer, 0, len);
				else
					break;
			}
			os.flush();
			os.close();
			is.close();
			sub.delete();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// When an exception was stored, nothing happens here, because the error dialog's button
		// finishes the activity.
		if (m_exception == null) {
			if (result != null) {
				m_activity.setResult(Activity.RESULT_OK);
			} else {
				m_activity.setResult(Activity.RESULT_CANCELED);
			}
			
			m_activity.finish();
		}
	}
}
