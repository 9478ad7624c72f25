package com.bravazo.shutterfolio;

import com.bravazo.shutterfolio.tasks.GetSharedSitesAsyncTask;

/**
 * The sites shared with the user, listed like the contacts.
 */
public class SharedSitesActivity extends ContactListActivity
{
	@Override
	public void launchAsyncLoad(boolean refresh) {
		new GetSharedSitesAsyncTask(this, refresh).execute();
	}
}
