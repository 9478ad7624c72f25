/*
 * Shows the sync and upload settings from settings_download and keeps dependent items enabled only
 * while their parent switch is on. It keeps either the auto-upload items or the single
 * "fakeAutoUpload" item, depending on whether a current user is stored. The Account from the
 * launching intent is passed on to each sub-screen it opens. Turning auto-upload on asks for "only
 * new" or "all photos" and records a start time. It then passes a storage permission check
 * (request code 2) before enabling upload items, starting SyncService and opening the upload
 * location screen. The download frequency dialog stores an index and schedules SyncService for the
 * last four choices.
 */
package com.bravazo.shutterfolio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

public class SettingsDownloadActivity extends AppCompatPreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Account taken from the launching intent; it is only passed on to the download, upload
	 * location and sync location screens, and stays null if the extra was absent.
	 */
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();
		
		m_account = (Account)getIntent().getSerializableExtra("account");    

        addPreferencesFromResource(R.layout.settings_download);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		@SuppressWarnings("deprecation")
		Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("downloadSettings");
		// "synchronize" defaults to true, so download settings and frequency start enabled until
		// sync is turned off.
		pref.setEnabled(prefs.getBoolean("synchronize", true));
    	
		@SuppressWarnings("deprecation")
		Preference frequency = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
		frequency.setEnabled(prefs.getBoolean("synchronize", true));

		// When Constants.AMAZON is true these upload items keep whatever enabled state the
		// resource declares.
		if (!Constants.AMAZON) {
			@SuppressWarnings("deprecation")
			Preference uploadLocation = getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation");
			uploadLocation.setEnabled(prefs.getBoolean("autoupload", false));

			@SuppressWarnings("deprecation")
			Preference instantUpload = getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly");
			instantUpload.setEnabled(prefs.getBoolean("autoupload", false));
		
			@SuppressWarnings("deprecation")
			Preference instantUploadWifi = findPreference("instantuploadWIFI");
			// Wi-Fi-only instant upload follows the instant upload switch, not the auto-upload
			// switch directly.
			instantUploadWifi.setEnabled(prefs.getBoolean("autouploadInstantly", false));
		}
		
		// A stored "currentUser" decides which auto-upload items survive; the enabling done above
		// only matters for the items that remain.
		String user = prefs.getString("currentUser", null);
		if (user == null) { //not logged in - remove the alternate
	    	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("downloadCategory");
	    	pref = findPreference("fakeAutoUpload");
	    	((PreferenceCategory)cat).removePreference(pref);
		}
		else { //otherwise, remove this real one...
	    	// With a user stored, the four upload items are removed from "downloadCategory",
	    	// leaving "fakeAutoUpload".
	    	@SuppressWarnings("deprecation")
			Preference cat = (PreferenceCategory)findPreference("downloadCategory");
	    	pref = findPreference("autoupload");
	    	((PreferenceCategory)cat).removePreference(pref);
	    	pref = findPreference("uploadLocation");
	    	((PreferenceCategory)cat).removePreference(pref);
	    	pref = findPreference("autouploadInstantly");
	    	((PreferenceCategory)cat).removePreference(pref);
	    	pref = findPreference("instantuploadWIFI");
	    	((PreferenceCategory)cat).removePreference(pref);
	    	
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getKey().equals("downloadSettings")) {
			Intent intent = new Intent();
			intent.setClass(this, DownloadSettingsActivity.class);
			intent.putExtra("account", m_account);
			// Started for a result with request code 205, which tells its result apart from the
			// sync location screen's 87.
			startActivityForResult(intent, 205);
		}
		else if (preference.getKey().equals("synchronize")) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The saved value is read back here, so the two dependent items follow the checkbox's
			// current state.
			boolean synchronize = sharedPref.getBoolean("synchronize", true);
			
			Preference pref = preferenceScreen.getPreferenceManager().findPreference("downloadSettings");
			pref.setEnabled(synchronize);
			Preference frequency = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
			frequency.setEnabled(synchronize);
		}
		else if (preference.getKey().equals("syncStats")) {
    		Intent intent = new Intent();
    		intent.setClass(this, SyncStatsActivity.class);
    		startActivity(intent);
		}
		else if (preference.getKey().equals("forceSync")) {
    		Intent intent = new Intent();
    		intent.setClass(this, SyncStatsActivity.class);
    		// Opens the same stats screen as "syncStats", but with "startSync" set so a sync is
    		// asked for as well.
    		intent.putExtra("startSync", true);
    		startActivity(intent);
		}
		else if (preference.getKey().equals("uploadLocation")) {
    		Intent intent = new Intent();
    		intent.setClass(this, UploadLocationActivity.class);
			intent.putExtra("account", m_account);
    		startActivity(intent);
    		// Returning true keeps the base class from also handling this click, unlike every
    		// other branch.
    		return true;
		}
		else if (preference.getKey().equals("autouploadvideos")) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean autoUploadVideos = sharedPref.getBoolean("autouploadvideos", false);
			// Only switching video upload on shows the warning; switching it off passes silently.
			if (autoUploadVideos == true) {
				new MaterialDialog.Builder(this)
				.title(R.string.setting_autouploadvideo)
				.content(R.string.videowarning)
				.positiveText(R.string.dialog_ok)
				.show();
			}
		}	
		else if (preference.getKey().equals("autouploadInstantly")) {
		    Intent intent = new Intent();
		    // SyncService is started whichever way the instant upload switch went.
		    intent.setClass(this, SyncService.class);
			startService(intent);
		    
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Preference instantUploadWifi = preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI");
			instantUploadWifi.setEnabled(sharedPref.getBoolean("autouploadInstantly", false));
		}
		else if (preference.getKey().equals("autoupload")) {
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final boolean autoUpload = sharedPref.getBoolean("autoupload", false);
			// Turning auto-upload on leaves all enabling to the dialog buttons, while turning it
			// off disables the location and instant items at once.
			if (autoUpload == true) {
				new MaterialDialog.Builder(this)
				.title(R.string.areyousure)
				.content(R.string.autouploadquestion)
				.positiveText(R.string.onlynewphotos)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						SmugMug.log("Turned auto upload on, setting last upload time to: "+System.currentTimeMillis());
						SharedPreferences.Editor edit = sharedPref.edit();
						// "Only new photos" stores the current time in "autouploadtime"; the "all
						// photos" button below stores 0 instead, and both then run onAutoUpload.
						edit.putLong("autouploadtime", System.currentTimeMillis());
						SDKHelper.commit(edit);
						onAutoUpload();
					}
				})
				.negativeText(R.string.allphotos)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						SmugMug.log("Turned auto upload on, setting last upload time to: "+0);
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putLong("autouploadtime", 0L);
						SDKHelper.commit(edit);
						onAutoUpload();
					}
				})
				.show();
			}
			else {
				Preference pref = preferenceScreen.getPreferenceManager().findPreference("uploadLocation");
				pref.setEnabled(false);
				Preference instantUpload = preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly");
				instantUpload.setEnabled(false);
			}
		}
		else if (preference.getKey().equals("downloadFrequency")) {
			displayDownloadFrequency();
		}
		else if (preference.getKey().equals("syncLocation")) {
			Intent intent = new Intent();
			intent.setClass(this, DownloadLocationActivity.class);
			intent.putExtra("account", m_account);
			startActivityForResult(intent, 87);
		}		
        
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	public void displayDownloadFrequency() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Indexes 0–3 are the "Connect Power" modes and 4–7 the "Always Powered" ones. The stored
		// int is the index, with a default of 2, which preselects "Connect Power (every 3 days)".
		CharSequence[] tags = new CharSequence[8];
		tags[0] = "Connect Power (daily)";
		tags[1] = "Connect Power (every 2 days)";
		tags[2] = "Connect Power (every 3 days)";
		tags[3] = "Connect Power (every week)";
		tags[4] = "Always Powered (daily)";
		tags[5] = "Always Powered (every 2 days)";
		tags[6] = "Always Powered (every 3 days)";
		tags[7] = "Always Powered (every week)";
		int selection = prefs.getInt("downloadFrequency", 2);
	    new MaterialDialog.Builder(this)
	    .title(R.string.whenstartautodownload)
	    .items(tags)
	    .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
	        @Override
	        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putInt("downloadFrequency", which);
	        	SDKHelper.commit(editor);
	        	// Only the "Always Powered" choices schedule SyncService here: picking index 5
	        	// (every 2 days) schedules it, while index 1 just stores the value.
	        	if (which >= 4)
	        		SyncService.schedule(SettingsDownloadActivity.this);
	            return true;
	        }
	    })
	    .show();
	}
	
	public void onAutoUpload() {
		// Runtime permission checks apply only from Marshmallow on, so older versions go straight
		// to onAutoUploadPermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Request code 2 must match the case in onRequestPermissionsResult, which resumes
				// the flow once the user answers.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
			}
			else {
				onAutoUploadPermission();			
			}
		}
		else {
			onAutoUploadPermission();			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		switch (requestCode) {
		case 2:
			// An empty grantResults array counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onAutoUploadPermission();			
			}
			else {
				@SuppressWarnings("deprecation")
				Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("autoupload");
				((CheckBoxPreference)pref).setChecked(false);
			}
			break;
		}
	}

	public void onAutoUploadPermission() {
		@SuppressWarnings("deprecation")
		Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation");
		pref.setEnabled(true);
		
		@SuppressWarnings("deprecation")
		Preference instantUpload = getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly");
		instantUpload.setEnabled(true);
		
		// The default upload location is worked out before SyncService starts and before the
		// location screen opens.
		UploadLocationActivity.calculateDefault(this);
		
		//start things again
	    Intent intent = new Intent();
	    intent.setClass(this, SyncService.class);
		startService(intent);
    		
		//start the interface
		Intent locationIntent = new Intent();
		locationIntent.setClass(this, UploadLocationActivity.class);
		locationIntent.putExtra("account", m_account);
		startActivity(locationIntent);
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
