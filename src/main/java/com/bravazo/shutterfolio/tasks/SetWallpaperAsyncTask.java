/*
 * Fetches one album image off the UI thread and sets it as the device wallpaper. doInBackground
 * calls SmugMug.getImage with the album id, the image and its Type, and keeps any failure in
 * m_exception instead of throwing it. onPostExecute then runs on the UI thread: it stops the
 * activity's progress indicator, reports a stored error through Constants.checkException or an OK
 * dialog, or passes a usable bitmap to WallpaperManager and confirms with a dialog.
 */
package com.bravazo.shutterfolio.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.IOException;

@SuppressLint("NewApi")
public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap> {
	/**
	 * Cast to IProgress in onPostExecute, so the activity passed in must implement that interface.
	 */
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private String m_url = null;
	/**
	 * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step.
	 */
	private UserException m_exception = null;

	public SetWallpaperAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String url) {
		Log.w("shutterfolio", "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_url = url;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
				Log.w("shutterfolio", "doInBackground for getImageAsyncTask for " + m_image.get("id"));
				if (isCancelled() == false)
					return m_smugMug.getImage(m_activity, m_activity, this, null, (String)m_album.get("id"), m_image, (String)m_image.get("Type"), m_url, false, -1);
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		// Reached when the task was cancelled before the fetch or after any caught exception.
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap bm) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled() == false) {
			Log.w("shutterfolio", "doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
			// A null bitmap with no recorded error falls to the branch below, where it is only
			// logged.
			if (bm == null && m_exception != null) {
				// A false result means checkException did not deal with the error itself, so the
				// generic error dialog is shown.
				if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (isCancelled() == false) {
				Log.w("shutterfolio", "doPostExcecute setting bitmap for " + m_image.get("id"));
				if (bm == null)
					SmugMug.log("doPostExecute is setting a null bitmap!!!");
				else if (bm.isRecycled())
					SmugMug.log("doPostExecute is setting a recycled bitmap!!!");
				else {
					WallpaperManager mgr = WallpaperManager.getInstance(m_activity);
					try {
						// setBitmap runs on the UI thread here.
						mgr.setBitmap(bm);
						((IProgress)m_activity).stopProgress();
						Constants.showOKDialog(m_activity, R.string.menu_wallpaper, R.string.message_wallpaperset);
					} catch (IOException e) {
						e.printStackTrace();
						((IProgress)m_activity).stopProgress();
						Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_ioexception);
					}
				}
			}
		}
	}
}
