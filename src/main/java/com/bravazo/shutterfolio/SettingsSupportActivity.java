/*
 * Shows the support settings from settings_support and drops the FAQ and debug items on a TV. The
 * email item opens a chooser for a prefilled support email, but only when Constants.AMAZON is
 * false and the device is not a TV. The FAQ item opens a help page in a viewer. Before the screen
 * is destroyed, SelectAlbumActivity.checkLogging is called with this activity.
 */
package com.bravazo.shutterfolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SettingsSupportActivity extends AppCompatPreferenceActivity {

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
        addPreferencesFromResource(R.layout.settings_support);
        
        // Both removed items live in "mainCategory"; the other support items stay on TV.
        if (SDKHelper.isTV(this)) {
	    	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("mainCategory");
	    	@SuppressWarnings("deprecation")
			Preference pref = findPreference("faq");
	    	((PreferenceCategory)cat).removePreference(pref);
	    	pref = findPreference("enableDebug");
	    	((PreferenceCategory)cat).removePreference(pref);
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getKey().equals("emailSupport")) {
			// When Constants.AMAZON is true or the device is a TV, tapping email support does
			// nothing beyond the base handling.
			if (!Constants.AMAZON && !SDKHelper.isTV(this)) {
		    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	emailIntent.setType("plain/text");
		    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ShutterFolio");
		    	// A chooser is used so the user picks which app sends the message.
		    	startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		}
		else if (preference.getKey().equals("faq")) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help.example/faq.html")));
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onDestroy() {
		// checkLogging runs before super.onDestroy, while this activity is still a usable context.
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // The toolbar's up arrow arrives as android.R.id.home and finishes this screen.
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
