/*
 * Lists the settings groups and opens the screen each key names, passing on the account this
 * screen received. It records the current user at creation and compares it on finish. It answers
 * RESULT_NEWACCOUNT when a screen opened from here switched accounts. The toolbar's up arrow also
 * goes through finish, so it reports the change too.
 */
package com.bravazo.shutterfolio;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bravazo.shutterfolio.storage.Account;

/**
 * The settings hub: opens each settings screen, and answers RESULT_NEWACCOUNT when the account
 * changed meanwhile.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
	private String m_user = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();
		addPreferencesFromResource(R.layout.settings);
		// A missing user reads as an empty string, so the comparison in finish never sees null.
		m_user = currentUser();
	}

	private String currentUser() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("currentUser", "");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Class<?> screen = null;
		// Keys not listed here leave screen null and fall through to the default handling.
		switch (preference.getKey()) {
		case "settingsDisplay": screen = SettingsDisplayActivity.class; break;
		case "settingsDownload": screen = SettingsDownloadActivity.class; break;
		case "settingsSupport": screen = SettingsSupportActivity.class; break;
		case "settingsAccounts": screen = AccountsActivity.class; break;
		case "settingsScreensaver": screen = DreamSettingsActivity.class; break;
		case "settingsPrivacy": screen = PrivacyPolicyActivity.class; break;
		}
		if (screen == null)
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		Intent intent = new Intent(this, screen);
		Account account = (Account)getIntent().getSerializableExtra("account");
		intent.putExtra("account", account);
		startActivity(intent);
		return true;
	}

	@Override
	public void finish() {
		// A switched or cleared currentUser makes the strings differ, so the result tells the
		// caller the account changed.
		if (!m_user.equals(currentUser()))
			setResult(Constants.RESULT_NEWACCOUNT);
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
