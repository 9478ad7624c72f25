/*
 * Builds the display settings screen from the settings_display resource under a toolbar, then
 * removes items from the "displayCategory" group based on stored flags, TV detection and the
 * Android version. Clicks then go through onPreferenceTreeClick. Toggling the photo sort order
 * clears SmugMug's cached image list. The overlay item opens a three-choice dialog that writes its
 * own int preference. The toolbar's home button closes the screen.
 */
package com.bravazo.shutterfolio;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.operations.SmugMug;

public class SettingsDisplayActivity extends AppCompatPreferenceActivity {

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
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();
        // Preferences must be loaded before any findPreference call below, since each removal
        // block looks its items up in this tree.
        addPreferencesFromResource(R.layout.settings_display);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // "allowScrollMultiple" defaults to true, so the "swipe" item is removed only when the
        // flag has been stored as false.
        if (prefs.getBoolean("allowScrollMultiple", true) == false) {
        	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("displayCategory");
        	@SuppressWarnings("deprecation")
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("swipe");
        	((PreferenceCategory)cat).removePreference(pref);
        }

        // "supportsExtraLargeThumbnails" defaults to false, so "albumThumbnails" stays only after
        // the flag has been stored as true.
        if (prefs.getBoolean("supportsExtraLargeThumbnails", false) == false) {
        	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("displayCategory");
        	@SuppressWarnings("deprecation")
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("albumThumbnails");
        	((PreferenceCategory)cat).removePreference(pref);
        }
        
	    // On TV the rotation, brightness, overlay and swipe animation items are all taken out of
	    // the same category.
	    if (SDKHelper.isTV(this)) {
        	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("displayCategory");
        	@SuppressWarnings("deprecation")
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("autoRotate");
        	((PreferenceCategory)cat).removePreference(pref);
        	
        	pref = getPreferenceScreen().getPreferenceManager().findPreference("maxBrightness");
        	((PreferenceCategory)cat).removePreference(pref);
        	
        	pref = getPreferenceScreen().getPreferenceManager().findPreference("overlay");
        	((PreferenceCategory)cat).removePreference(pref);

        	pref = getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
        	((PreferenceCategory)cat).removePreference(pref);
        }
	    
	    // Before Honeycomb the swipe animation item is removed whatever the device type.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("displayCategory");
        	@SuppressWarnings("deprecation")
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
        	((PreferenceCategory)cat).removePreference(pref);
	    }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) {
		// Switching the sort direction drops SmugMug's cached image list so the next listing is
		// built again; getInstance can return null, in which case nothing is cleared.
		if (preference.getKey().equals("reversePhotoSort")) {
			SmugMug smugmug = SmugMug.getInstance(this, null);
			if (smugmug != null)
				smugmug.clearImageListCache();
		}
		if (preference.getKey().equals("overlay")) {
			// Dialog order defines the stored value: 0 is auto-hide, 1 is tap to toggle and 2 is
			// off. The default of 0 preselects auto-hide when nothing is saved yet.
			CharSequence[] tags = new CharSequence[3];
			tags[0] = getResources().getString(R.string.autohide);
			tags[1] = getResources().getString(R.string.taptotoggle);
			tags[2] = getResources().getString(R.string.Off);
		    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			int selection = prefs.getInt("overlay", 0);
	        new MaterialDialog.Builder(this)
	        .title(R.string.overlay)
            .items(tags)
            .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
					SharedPreferences.Editor editor = prefs.edit();
					// The chosen index is written straight to the "overlay" int, and returning
					// true lets the dialog accept the selection.
					editor.putInt("overlay", which);
					SDKHelper.commit(editor);
					return true;
				}
            })
            .show();
		}
		// Every click, handled above or not, still reaches the base class so standard preference
		// behaviour runs.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
	    switch (item.getItemId()) {
	    // The toolbar's up arrow arrives as android.R.id.home and simply finishes this screen.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
