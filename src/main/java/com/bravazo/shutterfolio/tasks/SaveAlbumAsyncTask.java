/*
 * Downloads every image of an album into a local directory in the background, holding a wake lock
 * and, on Wi-Fi, a Wi-Fi lock while it works. doInBackground logs in and runs postLogin. postLogin
 * fetches the album's image list, checks that each target file stays inside m_directory, downloads
 * it, and notifies the media scanner. On an invalid-session error the session time is cleared and
 * login plus all of postLogin run once more. Failures end up in m_exception, which onPostExecute
 * shows in a dialog.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IMediaScanner;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugImageOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveAlbumAsyncTask extends CustomAsyncTask<Object,Void,Object> {
	private Activity m_activity             = null;
	private SmugMug m_smugMug               = null;
	private SmugAlbum m_album               = null;
	private MaterialDialog m_progress  = null;
	private File m_directory                = null;
	/**
	 * The 1-based index shown in the progress text; postLogin resets it to 1 on each run.
	 */
	private int m_count                     = 1;
	private UserException m_exception      = null;
	private WifiLock m_wifiLock       = null;
	private WakeLock m_wakeLock       = null;
	
	public SaveAlbumAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, File directory, MaterialDialog progress) {
		m_album = album;
		m_activity = activity;
		m_smugMug = smugMug;
		m_directory = directory;
		m_progress = progress;
	}
    protected Object doInBackground(Object... args) {
    	try {
			if (!isCancelled()) {
				try {
					PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
					// The lock handling matches the move task: a partial wake lock, plus a Wi-Fi
					// lock only when the active network is Wi-Fi. If acquisition fails, this is
					// logged and the download continues without the lock.
					m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
					if (!m_wakeLock.isHeld()) {
						m_wakeLock.acquire();
						SmugMug.log("acquired wake lock");
					}
					if (m_wifiLock == null || !m_wifiLock.isHeld()) {
						ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netinfo = cm.getActiveNetworkInfo();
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
					postLogin();
				}
				catch (UserException e) {
					// The retry repeats login and postLogin from the first image, so images saved
					// before the failure are fetched again. An exception from the retry goes to
					// the outer handlers.
					if (e.getResourceText() == R.string.error_invalidsession) {
						SDKHelper.deleteSessionTime(m_activity);
						SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
						postLogin();
					}
					else {
						throw e;
					}
				}
			}
    	}
    	catch (UserException e) {
    		m_exception  = e;
    	}
    	catch (Throwable t) {
    		SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
    		m_exception = new UserException(R.string.error_unexpected);
    	}
		finally {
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
	private void postLogin() throws UserException {
		m_count = 1;
		m_directory.mkdirs();
		final JSONArray images = SmugImageOperations.getImages(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), m_album, null, 0);
		try {
			for (int i = 0; i < images.length(); i++) {
				m_activity.runOnUiThread(
						new Runnable() {
							public void run() {
								m_progress.setContent("Saving photo " + m_count + " of " + images.length() + "...");
							}
						});
				JSONObject image = images.getJSONObject(i);
				// FileName comes from the fetched image data, so it can contain separators or
				// "..". It is checked before anything is written.
				File file = new File(m_directory, (String)image.get("FileName"));
				if (!isInsideDirectory(file)) {
					SmugMug.log("skipping file outside of target directory: " + image.get("FileName"));
					// Skipped files still advance m_count, so the progress numbers stay in step
					// with the index.
					m_count++;
					continue;
				}
				HttpHelpers.getImage(m_activity, this, m_smugMug.getAccount().getSession(), file, image.getString("URL"));
				// Before KitKat, a MEDIA_MOUNTED broadcast is sent for the parent directory.
				// Activities implementing IMediaScanner are also asked to scan the file on every
				// version.
				if (SDKHelper.VERSION < Build.VERSION_CODES.KITKAT) {
					m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getParentFile())));
				}
				if (m_activity instanceof IMediaScanner) {
					((IMediaScanner)m_activity).scan(file.getAbsolutePath());
				}
				m_count++;
			}
		}
		catch (JSONException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json);
		}
	}
	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links. The base gets a
	 * trailing separator, so "/sd/album2/x.jpg" does not match base "/sd/album/". A name like
	 * "../x.jpg" resolves to "/sd/x.jpg" and is rejected. An IOException also rejects the file.
	 */
	private boolean isInsideDirectory(File file) {
		try {
			String base = m_directory.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			SmugMug.log("", e);
			return false;
		}
	}
	/**
	 * Progress stops even when the task was cancelled. A stored error is shown only if the task
	 * was not cancelled, and success shows nothing.
	 */
	protected void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
    		if (m_exception != null) {
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		}
    		else if (!isCancelled()) {
			}
		}
    }
}
