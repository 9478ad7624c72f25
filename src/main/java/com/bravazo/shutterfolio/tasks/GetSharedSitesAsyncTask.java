/*
 * Loads the shared sites as an array of SmugAlbum in the background and shows them through a
 * ContactListAdapter in the activity's list. The constructor turns on the indeterminate progress
 * indicator, and onPostExecute stops the progress again. A null result with a stored exception
 * goes through checkException. A null result without an exception shows a generic error.
 */
package com.bravazo.shutterfolio.tasks;

import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SharedSitesActivity;
import com.bravazo.shutterfolio.adapters.ContactListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

public class GetSharedSitesAsyncTask extends AsyncTask<Object, Void, SmugAlbum[]>
{

	private SharedSitesActivity m_activity = null;
	private boolean m_refresh = false;
	private UserException m_exception = null;

	public GetSharedSitesAsyncTask(SharedSitesActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		
		m_activity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected SmugAlbum[] doInBackground(Object... params)
	{
		try
		{
			// m_refresh is passed through to control whether the data is reloaded.
			return m_activity.getSmugMug().getSharedSites(m_activity, m_refresh);
		}
		catch (UserException e)
		{
			SmugMug.log("Exception while loading contacts: ", e);
			m_exception = e;
		}
		catch (Throwable e)
		{
			SmugMug.log("Exception happend during getContactsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SmugAlbum[] result)
	{
		m_activity.stopProgress();
		if (result == null && m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false)) {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		} else if (result == null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
		} else {
			ListAdapter adapter = new ContactListAdapter(m_activity, m_activity.getSmugMug(), result);
			m_activity.setListAdapter(adapter);
			// Once the adapter is set, the activity re-checks its dialog state and the options
			// menu is rebuilt.
			m_activity.checkDialog();
			SDKHelper.invalidateOptionsMenu(m_activity);
		}
	}
}
