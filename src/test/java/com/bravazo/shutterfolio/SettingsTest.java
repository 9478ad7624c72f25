package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.bravazo.shutterfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServiceTestBase {

	/**
	 * Clicks the menu item, waits for the started intent, and builds the settings hub from that
	 * intent so it sees the same extras.
	 */
	private static SettingsActivity openSettings(SelectAlbumActivity albums) {
		shadowOf(albums).clickMenuItem(R.id.settings);
		return Robolectric.buildActivity(SettingsActivity.class, nextStarted(albums)).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static Intent pick(SettingsActivity settings, String key) {
		// Calls onPreferenceTreeClick directly, as a tap on the preference would, and returns the
		// next started intent without waiting; a preference that starts nothing yields null.
		Preference preference = settings.findPreference(key);
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), preference);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void settingsHubOpensEachScreen() {
		SelectAlbumActivity albums = openAlbums();
		SettingsActivity settings = openSettings(albums);
		assertEquals(SettingsDisplayActivity.class.getName(), pick(settings, "settingsDisplay").getComponent().getClassName());
		Intent download = pick(settings, "settingsDownload");
		assertEquals(SettingsDownloadActivity.class.getName(), download.getComponent().getClassName());
		// The download screen must receive the signed-in user's account as a Serializable extra,
		// compared here by user.
		assertEquals(albums.getSmugMug().getAccount().getUser(), ((Account)download.getSerializableExtra("account")).getUser());
		assertEquals(SettingsSupportActivity.class.getName(), pick(settings, "settingsSupport").getComponent().getClassName());
		assertEquals(AccountsActivity.class.getName(), pick(settings, "settingsAccounts").getComponent().getClassName());
		assertEquals(DreamSettingsActivity.class.getName(), pick(settings, "settingsScreensaver").getComponent().getClassName());
		assertEquals(PrivacyPolicyActivity.class.getName(), pick(settings, "settingsPrivacy").getComponent().getClassName());
		// each screen opens with its preferences
		Robolectric.buildActivity(SettingsDisplayActivity.class).setup();
		// The download screen is built from the intent the hub produced, so it gets the account
		// extra it expects.
		Robolectric.buildActivity(SettingsDownloadActivity.class, download).setup();
		Robolectric.buildActivity(SettingsSupportActivity.class).setup();
	}

	@Test
	public void settingsAnswerNewAccountOnlyWhenTheAccountChanged() {
		SelectAlbumActivity albums = openAlbums();
		SettingsActivity unchanged = openSettings(albums);
		unchanged.finish();
		// Closing without any change must not report RESULT_NEWACCOUNT to the album screen.
		assertNotEquals(Constants.RESULT_NEWACCOUNT, shadowOf(unchanged).getResultCode());
		SettingsActivity changed = openSettings(albums);
		// The stored current user is changed while the second hub is open, so its finish is
		// expected to answer RESULT_NEWACCOUNT.
		prefs().edit().putString("currentUser", "bob@example.com").commit();
		changed.finish();
		assertEquals(Constants.RESULT_NEWACCOUNT, shadowOf(changed).getResultCode());
	}

	@Test
	public void englishSettingSwitchesTheLocaleAndBack() {
		Locale before = Locale.getDefault();
		try {
			// A non-English default keeps the restore visible: the first refreshLocale saves
			// "fr_FR" in oldSysLocale and switches to "en", and the second splits it into "fr" and
			// "FR", which equals Locale.FRANCE.
			Locale.setDefault(Locale.FRANCE);
			Application application = (Application)app;
			prefs().edit().putBoolean("english", true).commit();
			application.refreshLocale();
			assertEquals("en", Locale.getDefault().getLanguage());
			assertEquals("en", application.getResources().getConfiguration().locale.getLanguage());
			prefs().edit().putBoolean("english", false).commit();
			application.refreshLocale();
			assertEquals(Locale.FRANCE, Locale.getDefault());
			// the same way back when the next screen is the uploader, as for a photo shared into the app
			prefs().edit().putBoolean("english", true).commit();
			application.refreshLocale();
			prefs().edit().putBoolean("english", false).commit();
			// refreshLocale is not called after the second switch-off, so building the uploader
			// for a shared JPEG is expected to restore France by itself.
			Robolectric.buildActivity(UploaderActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")).setup();
			assertEquals(Locale.FRANCE, Locale.getDefault());
		} finally {
			Locale.setDefault(before);
			// refreshLocale saves the system locale only while oldSysLocale is unset, so a
			// leftover value after a failed assertion would change later locale tests.
			System.clearProperty("oldSysLocale");
		}
	}

	@Test
	public void privacyPolicyLoadsItsAddress() {
		PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
		assertEquals("http://www.photoapps.example/privacy.html", shadowOf((WebView)policy.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void sendTheDebugLog() {
		prefs().edit().putBoolean("enableDebug", true).commit();
		SelectAlbumActivity albums = openAlbums();
		RoboMenu menu = new RoboMenu(albums);
		albums.onCreateOptionsMenu(menu);
		// Both create and prepare run, because the sendLogs item must be visible once enableDebug
		// is on.
		albums.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.sendLogs).isVisible());
		shadowOf(albums).clickMenuItem(R.id.sendLogs);
		// The started intent is the chooser from Constants.sendEmail; the actual ACTION_SEND
		// intent travels inside its EXTRA_INTENT.
		Intent send = nextStarted(albums).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("get albums"));
		prefs().edit().putBoolean("enableDebug", false).commit();
		// Applies the switched-off setting to the app's logging after the preference is cleared.
		SelectAlbumActivity.checkLogging(app);
	}

	@Test
	public void screensaverShowsTheChosenAlbumAndStops() {
		SelectAlbumActivity albums = openAlbums();
		DreamSettingsActivity choice = Robolectric.buildActivity(DreamSettingsActivity.class).setup().get();
		choice.findViewById(R.id.singleAlbum).performClick();
		// The single-album radio button stores 1 under "dreamscope".
		assertEquals(1, prefs().getInt("dreamscope", 0));
		DreamService dream = Robolectric.buildService(DreamService.class).create().get();
		dream.onDreamingStarted();
		// The dream service starts the gallery through the application, so the intent is read from
		// the application's shadow.
		Intent start = shadowOf(app).getNextStartedActivity();
		// The expected id of the sample album the screensaver shows.
		assertEquals("YW5uL0JlYWNo", ((com.bravazo.shutterfolio.data.SmugAlbum)start.getSerializableExtra("album")).get("id"));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, start).setup().get();
		// The slideshow begins only after the gallery has loaded, so the test polls instead of
		// asserting at once.
		waitFor("the slideshow", gallery::isSlideshow);
		sendStop(gallery);
		waitFor("the stop", () -> !gallery.isSlideshow());
	}

	@Test
	public void screensaverOfAllAlbumsStopsToo() {
		SelectAlbumActivity albums = openAlbums();
		((RadioButton)Robolectric.buildActivity(DreamSettingsActivity.class).setup().get().findViewById(R.id.allAlbums)).performClick();
		DreamService dream = Robolectric.buildService(DreamService.class).create().get();
		dream.onDreamingStarted();
		Intent start = shadowOf(app).getNextStartedActivity();
		// With all albums chosen, the intent sets the multiSlideshow flag instead of naming one
		// album.
		assertTrue(start.getBooleanExtra("multiSlideshow", false));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, start).setup().get();
		waitFor("the slideshow", gallery::isSlideshow);
		sendStop(gallery);
		waitFor("the stop", () -> !gallery.isSlideshow());
	}

	/** What the screensaver sends when it stops. */
	private static void sendStop(GalleryActivity gallery) {
		android.support.v4.content.LocalBroadcastManager.getInstance(gallery).sendBroadcast(new Intent(GalleryActivity.INTENT_RECEIVER_STOP_SLIDESHOW));
	}
}
