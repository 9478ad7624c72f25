/*
 * Creates an album with the given title in the background, or edits an existing one when editAlbum
 * is given. Afterwards it finishes the activity with Constants.RESULT_CREATED. The album list is
 * reloaded after every edit, but after a create only when the launching intent carries a "refresh"
 * extra. Failures are kept in m_exception and shown in onPostExecute unless
 * Constants.checkException handles them. The activity must implement IProgress.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

public class CreateAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private String m_title = null;
	private SmugAlbum m_editAlbum = null;
	private UserException m_exception = null;

	public CreateAlbumAsyncTask(Activity activity, SmugMug smugMug, String title, SmugAlbum editAlbum) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_title = title;
		m_editAlbum = editAlbum;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (!isCancelled()) {
				if (m_editAlbum != null) {
					SmugAlbumOperations.edit(m_activity, m_smugMug, m_editAlbum, m_title);
					// The album list is reloaded in the background, before onPostExecute finishes
					// the activity.
					m_smugMug.getAlbums(m_activity, 0, true);
				}
				else {
					SmugAlbumOperations.create(m_activity, m_smugMug.getAccount(), m_title);

					// refresh the album list when the caller asks for it
					Intent intent = m_activity.getIntent();
					if (intent != null && intent.hasExtra("refresh")) {
						m_smugMug.getAlbums(m_activity, 0, true);
					}
				}
			}
		}
		catch (UserException e) {
			m_exception = e;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during CreateAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		((IProgress)m_activity).stopProgress();
		// A cancelled task still stops the progress indicator, but it shows nothing and leaves the
		// activity open.
		if (!isCancelled()) {
			if (m_exception != null) {
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
			}
			else {
				if (!isCancelled()) {
					if (m_editAlbum == null) {
						// Only a create shows the album-created message, and an edit finishes
						// without one.
						Constants.showError(m_activity, R.string.message_albumcreated, Constants.DURATION_ERROR);
					}
					m_activity.setResult(Constants.RESULT_CREATED);
					m_activity.finish();
				}
			}
		}
	}
}
