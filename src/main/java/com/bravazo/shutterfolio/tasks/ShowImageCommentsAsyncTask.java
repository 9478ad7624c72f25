/*
 * Loads the comments of an image off the UI thread and opens CommentsActivity with them.
 * doInBackground asks SmugMug.getComments for the album and image and stores any failure in
 * m_exception. onPostExecute stops the progress indicator, then either reports that error or packs
 * the comments, the account and the album into an Intent. When an image is given, it also adds the
 * image, its id and the path of its thumbnail URL.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.shutterfolio.CommentsActivity;
import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugComment;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

	public	class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SmugComment>> {
		private Activity m_activity = null;
		/**
		 * May be null; onPostExecute checks for that and then leaves out the image extras.
		 */
		private SmugImage m_image = null;
		private SmugMug m_smugMug = null;
		private SmugAlbum m_album = null;
		private UserException m_exception = null;
		
		public ShowImageCommentsAsyncTask(Activity activity, SmugAlbum album, SmugMug smugMug, SmugImage image) {
			m_activity = activity;
			m_image = image;
			m_smugMug = smugMug;
			m_album = album;
		}
		@Override
		protected List<SmugComment> doInBackground(Object... params) {
			try {
				if (isCancelled() == false)
					return m_smugMug.getComments(m_smugMug, m_activity, m_album, m_image);
			} catch (UserException e) {
				m_exception = e;
			} catch (Throwable t) {
				SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
				m_exception = new UserException(R.string.error_unexpected);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<SmugComment> comments) {
			((IProgress)m_activity).stopProgress();
			if (isCancelled() == false) {
				if (comments == null && m_exception != null) {
					if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
						Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
				}
				else if (isCancelled() == false) {
					// The list is copied into an array of its exact size, so an empty list yields
					// an empty array.
					SmugComment[] arr = new SmugComment[comments.size()];
					Intent intent = new Intent();
					intent.setClass(m_activity, CommentsActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP reuses a CommentsActivity already in the task and
					// closes the activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					comments.toArray(arr);
					intent.putExtra("comments", arr);
					intent.putExtra("account", m_smugMug.getAccount());
					intent.putExtra("album", m_album);
					if (m_image != null) {
						intent.putExtra("image", m_image);
						intent.putExtra("photo", (String)m_image.get("id"));
						try {
							// Only the path part of the thumbnail URL is sent; if the URL is
							// malformed, the filename extra is left out and the activity still
							// starts.
							intent.putExtra("filename", new URL(m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, "thumbnail")).getPath());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					m_activity.startActivity(intent);
				}
			}
		}
	}
