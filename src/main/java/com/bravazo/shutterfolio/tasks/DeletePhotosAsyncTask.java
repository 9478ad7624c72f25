/*
 * Deletes a list of images one at a time in the background and updates a MaterialDialog before
 * each delete. m_count holds the 1-based number of the photo being deleted, so after a failure it
 * is one more than the number already removed. An error is always shown in a dialog, without
 * Constants.checkException. The list is refreshed if anything was deleted. The activity must
 * implement IProgress and IRefresh.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.IRefresh;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugImageOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private List<SmugImage> m_images = null;
	private MaterialDialog m_progress = null;
	private UserException m_exception = null;
	private int m_count = 1;

	public DeletePhotosAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, MaterialDialog progress) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_images = images;
		m_album = album;
		m_progress = progress;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled()) {
				// The count restarts at 1, so the first update reads "1 of" the list size.
				m_count = 1;
				for (SmugImage image : m_images) {
					// The dialog can only be changed on the UI thread, so the Runnable gets the count
					// as it is now.
					final int count = m_count;
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							m_progress.setContent("Deleting photo " + count + " of " + m_images.size() + " from Shutterfly...");
						}
					});
					// Each image's "id" entry must be a String.
					SmugImageOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album, (String)image.get("id"));
					// The count rises only after a delete returns. If the third delete fails,
					// m_count stays 3 and two photos are gone.
					m_count++;
				}
			}
		}
		catch (UserException e) {
			m_exception = e;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
			if (m_exception != null) {
				Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
				// the photos deleted before the failure leave the list
				if (m_count > 1)
					((IRefresh)m_activity).refresh();
			}
			else {
				if (!isCancelled()) {
					Constants.showError(m_activity, R.string.message_photodeleted, Constants.DURATION_ERROR);
					((IRefresh)m_activity).refresh();
				}
			}
		}
	}
}
