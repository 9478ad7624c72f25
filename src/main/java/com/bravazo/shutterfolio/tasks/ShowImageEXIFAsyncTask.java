/*
 * Opens InfoActivity for an image, passing whatever doInBackground returned as the info extra,
 * together with the image, m_json and the path of the full-size image URL. onPostExecute stops the
 * progress indicator first. If the task was not cancelled, it either reports a stored
 * UserException through Constants.checkException or an OK dialog, or builds and starts the Intent.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.InfoActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugEXIF;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.net.MalformedURLException;
import java.net.URL;

	public	class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, SmugEXIF> {
		/**
		 * Cast to IProgress in onPostExecute, so it must implement that interface.
		 */
		private Activity m_activity = null;
		private String m_id = null;
		private SmugMug m_smugMug = null;
		private String m_json = null;
		private SmugAlbum m_album = null;
		private SmugImage m_image = null;
		private UserException m_exception = null;
		
		public ShowImageEXIFAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String id) {
			m_activity = activity;
			m_id = id;
			m_album = album;
			m_image = image;
			m_smugMug = smugMug;
		}
		@Override
		protected SmugEXIF doInBackground(Object... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(SmugEXIF exif) {
			((IProgress)m_activity).stopProgress();
			if (isCancelled() == false) {
				if (exif == null && m_exception != null) {
					if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
						Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
				}
				else if (isCancelled() == false) {
					Intent intent = new Intent();
					intent.setClass(m_activity, InfoActivity.class);
					intent.putExtra("image", m_image);
					intent.putExtra("info", exif);
					intent.putExtra("json", m_json);
					try {
						// The "image" size is requested here and only the URL's path is sent; a
						// malformed URL just omits the filename extra and the activity still
						// opens.
						intent.putExtra("filename", new URL(m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, "image")).getPath());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					m_activity.startActivity(intent);
				}
			}
		}
	}
