/*
 * Loads the contact list for ContactListActivity. The fetch runs in the background through
 * SmugMug.getContacts, honoring the refresh flag. On the UI thread the result goes into a new
 * ContactListAdapter. On failure, an error dialog appears unless Constants.checkException handles
 * the exception. The progress indicator is turned on in the constructor and stopped in
 * onPostExecute.
 */
package com.bravazo.shutterfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.ContactListActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.adapters.ContactListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SmugAlbum[]> {
	private ContactListActivity	m_activity = null;
	private boolean		m_refresh = false;
	private UserException	m_exception = null;
	
	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh) {
		m_activity = activity;
		m_refresh = refresh;
		m_activity.setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
    protected SmugAlbum[] doInBackground(Object... params) {
		try {
			System.out.println("before load contacts...");
			// A UserException keeps its own message for the dialog. Any other Throwable is
			// replaced by error_unexpected.
			return m_activity.getSmugMug().getContacts(m_activity, m_refresh);
		}
		catch (UserException ex) {
			SmugMug.log("Exception while loading contacts: ", ex);
			m_exception = ex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getContactsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}
	
    @Override
    protected void onPostExecute(SmugAlbum[] result) {
		m_activity.stopProgress();
		// A dialog appears only when checkException returns false. A null result with no recorded
		// exception still gets the generic error dialog.
		if (result == null && m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (result == null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
		else {
			// A new adapter is built each time, replacing the previous list.
			m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), result));
			
			m_activity.checkDialog();
			
			SDKHelper.invalidateOptionsMenu(m_activity);
		}
	}
}
