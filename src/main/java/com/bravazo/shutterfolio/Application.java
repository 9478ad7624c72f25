package com.bravazo.shutterfolio;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's Application: applies the "english" setting to the app's resources.
 */
public class Application extends android.app.Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		refreshLocale();
	}

	/**
	 * With "english" on, the first switch saves the system locale in a JVM property so that
	 * turning the setting off later can restore it.
	 */
	public void refreshLocale() {
		boolean engLocale = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("english", false);
		String old = System.getProperty("oldSysLocale");
		Locale locale;
		if (engLocale) {
			if (old == null)
				System.setProperty("oldSysLocale", Locale.getDefault().toString());
			locale = new Locale("en");
		}
		else if (old != null) {
			String[] parts = old.split("_", 3);
			locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
			System.getProperties().remove("oldSysLocale");
		}
		else
			return;
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
