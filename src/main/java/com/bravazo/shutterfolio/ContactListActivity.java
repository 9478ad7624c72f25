package com.bravazo.shutterfolio;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.tasks.GetContactsAsyncTask;

/**
 * The people who shared photos with the user; a contact opens its shared photos.
 */
public class ContactListActivity extends BaseGroupActivity
{
	@Override
	public void displayIntroDialog() {
	}

	@Override
	public void launchAsyncLoad(boolean refresh) {
		new GetContactsAsyncTask(this, refresh).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The placeholder row of an empty list opens nothing.
		SmugAlbum album = (SmugAlbum)getListAdapter().getItem(position);
		if (album.get("only") == null)
			super.onItemClick(parent, v, position, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 202 && resultCode == Constants.RESULT_NEWACCOUNT) {
			setResult(Constants.RESULT_NEWACCOUNT);
			finish();
		}
	}
}
