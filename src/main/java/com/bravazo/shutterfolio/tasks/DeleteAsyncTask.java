/*
 * Deletes either a whole album or one image of it in the background. A null image id selects the
 * album. Any failure is kept as a UserException. onPostExecute stops progress and shows the error
 * unless Constants.checkException handles it. Otherwise it shows the album-deleted or
 * photo-deleted message and refreshes the activity, which must implement both IProgress and
 * IRefresh.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.IRefresh;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugImageOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private String m_image = null;
	private UserException m_exception = null;

	public DeleteAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, String image) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled()) {
				// With no image id the whole album goes, so callers must pass null only when that
				// is meant.
				if (m_image == null) {
					SmugAlbumOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album);
				}
				else {
					SmugImageOperations.delete(m_activity.getBaseContext(), m_smugMug, m_smugMug.getAccount().getSession(), m_album, m_image);
				}
			}
		}
		catch (UserException e) {
			m_exception = e;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			// Any other failure becomes the generic unexpected-error message for onPostExecute.
			m_exception = new UserException(R.string.error_unexpected);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		((IProgress)m_activity).stopProgress();
		// After cancellation only the progress indicator is stopped, and there is no message and
		// no refresh.
		if (!isCancelled()) {
			if (m_exception != null) {
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
			}
			else {
				if (!isCancelled()) {
					if (m_image == null) {
						Constants.showError(m_activity, R.string.message_albumdeleted, Constants.DURATION_ERROR);
					}
					else {
						Constants.showError(m_activity, R.string.message_photodeleted, Constants.DURATION_ERROR);
					}
					((IRefresh)m_activity).refresh();
				}
			}
		}
	}
}
