package com.bravazo.shutterfolio;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.google.android.gms.cast.MediaInfo;

/**
 * Base of the album, thumbnail and gallery screens: the cast state they share and the hooks a
 * cast session calls. Finding a cast device needs the media-route library, which this build does
 * not have, and every menu is the one without the cast item, so no session ever starts: the state
 * stays disconnected and the cast calls do nothing.
 */
public abstract class CastActivity extends AppCompatActivity
{
	private static CastNotificationService.Listener s_listener = null;
	private static MediaInfo s_remoteMedia = null;
	private static String s_deviceName = null;
	private static boolean s_connected = false;
	private static boolean s_playing = false;

	// The image now shown on the receiver.
	protected SmugImage mActiveCastImage = null;

	public static boolean isCasting() {
		return s_connected;
	}

	public static boolean isPlaying() {
		return s_connected && s_playing;
	}

	public static String getDeviceName() {
		return s_deviceName;
	}

	public static MediaInfo getRemoteMediaInformation() {
		return s_remoteMedia;
	}

	public static void addCastListener(CastNotificationService.Listener listener) {
		s_listener = listener;
	}

	public static void removeCastListener() {
		s_listener = null;
	}

	/**
	 * Ends the cast session and tells the notification service, which then stops.
	 */
	public static void destroyCast(Context context) {
		s_connected = false;
		s_playing = false;
		s_remoteMedia = null;
		s_deviceName = null;
		if (s_listener != null)
			s_listener.onApplicationDisconnected(0);
	}

	/**
	 * The menus here carry no cast item, so there is nothing to show or hide.
	 */
	public void prepareCastButton(Menu menu) {
	}

	/** Called when a cast session becomes ready. */
	public void castStarted() {
	}

	/** Called when a cast video stopped or the page changed while casting. */
	public void castVideoStopped(int previousSelection) {
	}

	/** Called when the receiver has loaded the image. */
	public void castImageLoaded() {
	}

	public void castImage(SmugAlbum album, SmugImage image) {
		if (!isCasting())
			return;
		mActiveCastImage = image;
	}

	public void castLogo() {
		mActiveCastImage = null;
	}
}
