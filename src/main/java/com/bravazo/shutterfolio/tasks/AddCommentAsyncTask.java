/*
 * Adds a comment to an image in an album off the UI thread and then reports the outcome to the
 * activity. doInBackground logs the account in and posts the comment. Any failure is kept in
 * m_exception as a UserException. onPostExecute stops the activity's progress indicator. It then
 * either shows the error, unless Constants.checkException deals with it, or finishes the activity
 * with RESULT_OK. The activity must implement IProgress.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugCommentOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private String m_comment = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private UserException m_exception = null;

	public AddCommentAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String comment) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_comment = comment;
		m_album = album;
		m_image = image;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled()) {
				// Login comes first, and the session used on the next line is read from the
				// account after it.
				SmugBasicOperations.login(m_activity.getBaseContext(), m_smugMug.getAccount(), null);
				SmugCommentOperations.addComment(m_smugMug, m_smugMug.getAccount().getSession(), m_album, m_image, m_comment);
			}
		}
		catch (UserException e) {
			m_exception = e;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			// Any other failure becomes the generic unexpected-error message, so onPostExecute
			// only ever handles a UserException.
			m_exception = new UserException(R.string.error_unexpected);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		((IProgress)m_activity).stopProgress();
		if (m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
				Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
		}
		else {
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
