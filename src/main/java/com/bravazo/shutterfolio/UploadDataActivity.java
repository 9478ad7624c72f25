/*
 * Lets the user pick the album that a batch of uploads goes to. The account and the UploadData
 * list arrive as intent extras; onCreate loads the account's albums, drops those
 * SmugAlbumOperations marks as other, and preselects the album already set on the first upload
 * item. Save stores the chosen album id under a per-user preference, writes the id and title into
 * every UploadData item and returns the list as the result. The create button starts
 * CreateAlbumActivity, and the spinner is reloaded when that activity reports RESULT_CREATED.
 */
package com.bravazo.shutterfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

public class UploadDataActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Upload items from the launching intent; saving writes the chosen album into each of them and
	 * returns this same list.
	 */
	private ArrayList<UploadData> m_uploadData = null;
	private ArrayList<UploadData> m_presets = null;
	private Account m_account = null;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any Throwable during setup is logged and swallowed, so the activity stays open with
		// whatever was built before the failure.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.uploaddata);
			SDKHelper.homeUp(this);

			findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			Intent i = getIntent(); // gets the previously created intent
			Account account = (Account) i.getSerializableExtra("account");
			m_account = account;
			m_uploadData = (ArrayList<UploadData>) i.getSerializableExtra("UploadData");

			try {
				SmugMug smugMug = SmugMug.getInstance(this, account);

				// A UserException from this fetch shows its message and skips the spinner setup,
				// but the create and save buttons below are still wired.
				SmugAlbum[] albums = smugMug.getAlbums(this, 0, false);
				List<SmugAlbum> list = new ArrayList<SmugAlbum>();
				for (SmugAlbum album : albums) {
					if (!SmugAlbumOperations.isOtherAlbum(album))
						list.add(album);
				}
				// Copies the filtered list back into an array, the form AlbumListAdapter takes.
				albums = new SmugAlbum[list.size()];
				list.toArray(albums);

				Spinner spinner = (Spinner) findViewById(R.id.galleries);
				AlbumListAdapter adapter = new AlbumListAdapter(this, smugMug, albums, false, true);
				spinner.setAdapter(adapter);
				String p = getResources().getString(R.string.sets);
				spinner.setPrompt(p);
				int selection = -1;
				// Only the first upload item's album id is compared with each album's id, so a
				// batch with mixed albums opens on the first item's album; with no match, the
				// first album is selected if there is one.
				if (m_uploadData.get(0).m_album != null) {
					int count = 0;
					for (SmugAlbum a : albums) {
						if (m_uploadData.get(0).m_album.equals(a.get("id"))) {
							selection = count;
							break;
						}
						count++;
					}
				}
				if (selection != -1)
					spinner.setSelection(selection, false);
				else if (spinner.getAdapter().getCount() > 0)
					spinner.setSelection(0, false);
			} catch (UserException e) {
				Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
			}

			ImageButton create = (ImageButton) findViewById(R.id.create);
			create.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(UploadDataActivity.this, CreateAlbumActivity.class);
					i.putExtra("account", m_account);
					i.putExtra("refresh", true);
					// Request code 204 is matched in onActivityResult to reload the albums after
					// one is created.
					startActivityForResult(i, 204);
				}
			});

			findViewById(R.id.save).setOnClickListener(this);
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.galleriesLabelTop).setVisibility(View.GONE);
		} catch (Throwable t) {
			SmugMug.log("UserDataActivity Exception", t);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			Spinner spinner = (Spinner) findViewById(R.id.galleries);
			SmugAlbum album = (SmugAlbum) spinner.getSelectedItem();
			// With no album selected, save does nothing and the activity stays open.
			if (album != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String user = prefs.getString("currentUser", null);
				if (user == null)
					user = "";
				SharedPreferences.Editor editor = prefs.edit();
				// Remembers the choice under UploadGallery plus the user name, with an empty
				// suffix when no user is stored.
				editor.putString("UploadGallery" + user, (String) album.get("id"));
				SDKHelper.commit(editor);

				for (UploadData ud : m_uploadData) {
					ud.m_album = (String) album.get("id");
					ud.m_albumTitle = (String) album.get("Title");
				}
				Intent intent = new Intent();
				intent.putExtra("UploadData", m_uploadData);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the spinner with the same filtering as onCreate and selects the first entry;
		// any other result, including a cancel, leaves the list as it was.
		if (requestCode == 204 && resultCode == Constants.RESULT_CREATED) {
			try {
				SmugMug smugMug = SmugMug.getInstance(this, m_account);
				SmugAlbum[] albums = smugMug.getAlbums(this, 0, false);
				List<SmugAlbum> list = new ArrayList<SmugAlbum>();
				for (SmugAlbum album : albums) {
					if (!SmugAlbumOperations.isOtherAlbum(album))
						list.add(album);
				}
				albums = new SmugAlbum[list.size()];
				list.toArray(albums);

				Spinner galleries = (Spinner) findViewById(R.id.galleries);
				AlbumListAdapter adapter = new AlbumListAdapter(this, smugMug, albums, false, true);
				galleries.setAdapter(adapter);
				galleries.setSelection(0);
			} catch (UserException e) {
				SmugMug.log("exception", e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void loadPresets() {

	}

	public void savePreset(String preset) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
