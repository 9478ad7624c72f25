/*
 * Settings screen for the daydream. Two radio buttons choose all albums (scope 0) or one album
 * (scope 1), and a spinner lists the account's albums, minus those SmugAlbumOperations marks as
 * "other", for the single choice. Each change is written at once to the "dreamscope" and
 * "dreamalbum" preferences that DreamService reads. If loading the account or the albums fails,
 * the whole layout is hidden and the message view stays visible.
 */
package com.bravazo.shutterfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DreamSettingsActivity extends AppCompatActivity {
    /**
     * Mirrors the "dreamscope" preference: 0 for all albums, 1 for the album picked in the
     * spinner.
     */
    private int	m_scope = 0;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dream);
        SDKHelper.homeUp (this);
        try {
			final Context context = getBaseContext ();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
			FileInputStream fis = SDKHelper.openFileInput (this, AccountFile.FILENAME);
			Account account = (Account) AccountFile.read (fis).get (0);
			SmugMug smug = SmugMug.getInstance (this, account);
			final Spinner galleries = (Spinner) findViewById (R.id.galleries);
			final RadioButton rbAll = (RadioButton) findViewById (R.id.allAlbums);
			// Listeners are set before the saved scope is applied; setChecked does not fire an
			// OnClickListener, so restoring the state writes nothing back.
			rbAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_scope = 0;
					galleries.setEnabled (false);
					SharedPreferences.Editor edit = prefs.edit ();
					edit.putInt ("dreamscope", m_scope);
					SDKHelper.commit (edit);
				}
			});
			final RadioButton rbMe = (RadioButton) findViewById (R.id.singleAlbum);
			rbMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_scope = 1;
					galleries.setEnabled (true);
					SharedPreferences.Editor edit = prefs.edit ();
					edit.putInt ("dreamscope", m_scope);
					SDKHelper.commit (edit);
				}
			});
			// Any other stored value checks neither button and leaves the spinner's enabled state
			// as the layout defines it.
			m_scope = prefs.getInt ("dreamscope", 0);
			if (m_scope == 0) {
				rbAll.setChecked (true);
				galleries.setEnabled (false);
			} else if (m_scope == 1) {
				rbMe.setChecked (true);
				galleries.setEnabled (true);
			}

			SmugAlbum[] albums = smug.getAlbums (DreamSettingsActivity.this, 0, false);
			List<SmugAlbum> basic = new ArrayList<SmugAlbum>();
			for (SmugAlbum album : albums) {
				if (SmugAlbumOperations.isOtherAlbum (album) == false) {
					basic.add (album);
				}
			}
			albums = new SmugAlbum[basic.size ()];
			basic.toArray (albums);
			galleries.setAdapter (new AlbumListAdapter(this, smug, albums, false, true));
			// The saved id is matched against the filtered list. If it is absent or no longer
			// present, index stays -1 and the first album is selected instead.
			String selectedGallery = prefs.getString ("dreamalbum", null);
			int index = -1;
			if (selectedGallery != null) {
				for (int i = 0; i < albums.length; i++) {
					SmugAlbum gallery = albums[i];
					if (selectedGallery.equals(gallery.get ("id"))) {
						index = i;
						break;
					}
				}
			}
			galleries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SmugAlbum album = (SmugAlbum)galleries.getItemAtPosition (position);
					SharedPreferences.Editor edit = prefs.edit ();
					edit.putString ("dreamalbum", (String)album.get ("id"));
					SDKHelper.commit (edit);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// The false argument only skips the selection animation.
			if (index != -1)
				galleries.setSelection (index, false);
			else
				galleries.setSelection (0, false);
			// Reached only when everything loaded, so the message view is hidden and the controls
			// show.
			findViewById (R.id.message).setVisibility (View.GONE);
		} catch (Throwable t) {
			SmugMug.log ("", t);
			findViewById (R.id.layout).setVisibility (View.GONE);
		}
	}	

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    boolean result = true;
		switch (item.getItemId ()) {
			// The action-bar up arrow, enabled by SDKHelper.homeUp, just closes the screen; every
			// other item gets the default handling.
			case android.R.id.home : 
				finish ();
				break;
            default :
                result = super.onOptionsItemSelected (item);
                break;
		}
        return result;
	}

}
