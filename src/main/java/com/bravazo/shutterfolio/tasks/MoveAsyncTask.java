/*
 * Moves a set of images from one album to another in the background, holding a partial wake lock
 * and, on Wi-Fi, a Wi-Fi lock until it finishes. doInBackground logs in and moves the images one
 * at a time, updating the progress dialog on the UI thread. It then reloads the target album's
 * images with a forced refresh. An invalid-session error triggers one resumed pass. Errors are
 * stored in m_exception; onPostExecute shows them, or otherwise shows a refreshing message and
 * finishes the activity with RESULT_OK.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugImageOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

public class MoveAsyncTask extends CustomAsyncTask<Object,Void,Object> {
	private Activity m_activity             = null;
	private SmugMug m_smugMug               = null;
	private SmugAlbum m_original            = null;
	private SmugAlbum m_target              = null;
	private SmugImage[] m_images            = null;
	private MaterialDialog m_progress  = null;
	/**
	 * The 1-based index of the image being moved. It is incremented only after a move returns, so
	 * after a failure it still points at the failed image, which lets the retry resume there.
	 */
	private int m_count                     = 1;
	private UserException m_exception = null;
	private WifiLock m_wifiLock       = null;
	private WakeLock m_wakeLock       = null;
	
	public MoveAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum original, SmugAlbum target, SmugImage[] images, MaterialDialog progress) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_original = original;
		m_target = target;
		m_images = images;
		m_progress = progress;
	}
    protected Object doInBackground(Object... args) {
    	try {
			if (!isCancelled()) {
				try {
					PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running with the screen off. If creating
					// or acquiring it throws, the Wi-Fi step in the same try is skipped too, and
					// the move goes ahead without locks.
					m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
					if (!m_wakeLock.isHeld()) {
						m_wakeLock.acquire();
						SmugMug.log("acquired wake lock");
					}
					if (m_wifiLock == null || !m_wifiLock.isHeld()) {
						ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netinfo = cm.getActiveNetworkInfo();
						// The Wi-Fi lock is taken only when the active network is Wi-Fi. On other
						// networks, or with no network, no Wi-Fi lock is held.
						if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
							try {
								WifiManager wm = (WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE);
								m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
								if (!m_wifiLock.isHeld()) {
									m_wifiLock.acquire();
									SmugMug.log("acquired wifi lock");
								}
							}
							catch (Throwable t) {
								SmugMug.log("unable to get wifi lock");
							}
						}
					}
				}
				catch (Throwable t) {
					SmugMug.log("unable to get wake lock");
				}

				try {
					SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
					m_count = 1;
					for (final SmugImage image : m_images) {
						// The dialog is touched only on the UI thread. The Runnable reads m_count
						// when it runs, not when it is posted.
						m_activity.runOnUiThread(
								new Runnable() {
									public void run() {
										m_progress.setContent("Moving photo " + m_count + " of " + m_images.length + "...");
									}
								});
						SmugImageOperations.move(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), m_original, (String)image.get("id"), m_target);
						m_count++;
					}

					// Force refresh from server
					m_smugMug.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
				}
				catch (UserException e) {
					// An invalid session restarts the loop after clearing the session time, from
					// the first image not yet moved. A second failure is not retried and goes to
					// the outer handler.
					if (e.getResourceText() == R.string.error_invalidsession) {
						SDKHelper.deleteSessionTime(m_activity);
						// Example: with 5 images and a failure on image 3, m_count is 3, so moved
						// is 2. The loop skips images 1 and 2 and moves 3 to 5.
						int moved = m_count - 1;
						m_count = 1;
						for (final SmugImage image : m_images) {
							if (m_count <= moved) {
								m_count++;
								continue;
							}
							m_activity.runOnUiThread(
									new Runnable() {
										public void run() {
											m_progress.setContent("Moving photo " + m_count + " of " + m_images.length + "...");
										}
									});
							SmugImageOperations.move(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), m_original, (String)image.get("id"), m_target);
							m_count++;
						}
						// Force refresh from server
						m_smugMug.getImages(m_activity, m_target, 0, true, (String)m_target.get("URL"));
					}
					else {
						throw e;
					}
				}
			}
    	}
    	catch (UserException e) {
    		m_exception = e;
    	}
    	catch (Throwable t) {
    		// Anything other than a UserException becomes a generic error, so the dialog always
    		// has text to show.
    		SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
    		m_exception = new UserException(R.string.error_unexpected);
    	}
		finally {
			// The release runs on every exit path, including errors and a task cancelled before
			// starting. The fields are nulled after release.
			try {
				if (m_wakeLock != null) {
					m_wakeLock.release();
					m_wakeLock = null;
				}
				if (m_wifiLock != null) {
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch (Throwable t) {
				SmugMug.log("unable to release wifi lock");
			}
		}
    	return null;
    }
    protected void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
    	// When the task is cancelled, neither the error dialog nor the finish runs; progress was
    	// already stopped on the line above.
    	if (!isCancelled()) {
    		if (m_exception != null) {
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		}
    		else if(!isCancelled()) {
				Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
		        // RESULT_OK tells the calling activity that the move succeeded, before this
		        // activity closes.
		        m_activity.setResult(Activity.RESULT_OK);
		        m_activity.finish();
			}
		}
    }
}
