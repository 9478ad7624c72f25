/*
 * Tests of the thumbnail grid, the gallery, slideshows, ratings, photo info, saving, sharing,
 * wallpaper and the shared-sites stream, plus two direct checks of HttpHelpers.getImage and
 * ImageCache. Each screen is built from the intent that the previous screen started, taken with
 * nextStarted, and the ServiceTestBase helpers poll the looper until background loads finish. In
 * the sample, the first album shows sand.jpg, sea.jpg and sunset.jpg at positions 0, 1 and 2, and
 * the second album holds two photos.
 */
package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bravazo.shutterfolio.data.SmugImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.storage.ImageCache;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ServiceTestBase {

	@Test
	public void albumShowsItsThumbnails() {
		ThumbnailActivity thumbs = openThumbnails();
		GridView grid = (GridView)thumbs.findViewById(R.id.grid);
		// The grid shows sand.jpg first.
		assertEquals("sand.jpg", ((SmugImage)grid.getAdapter().getItem(0)).get("FileName"));
	}

	@Test
	public void galleryOpensOnTheTappedPhotoAndSwipes() {
		GalleryActivity gallery = openGallery(1);
		// The gallery opens on the position that was tapped in the grid.
		assertEquals(1, gallery.getGallery().getCurrentItem());
		gallery.getGallery().setCurrentItem(2, false);
		// Position 2 of the first album is sunset.jpg.
		assertEquals("sunset.jpg", ((SmugImage)gallery.getGallery().getSelectedItem()).get("FileName"));
	}

	@Test
	public void galleryTapShowsTheOverlayAndZoomOpensTheFullImage() {
		GalleryActivity gallery = openGallery(0);
		// The page's tag holds its ImageView; the drawable appears once the photo has loaded.
		waitFor("the photo", () -> ((ImageView)gallery.getGallery().getSelectedView().getTag()).getDrawable() != null);
		// Calls the tap handler directly, which is what shows the overlay with the zoom button.
		gallery.onSingleTapUp();
		View zoom = gallery.findViewById(R.id.zoombutton);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		zoom.performClick();
		// Zooming replaces the image in the selected page with a WebView, looked up by that id.
		assertTrue(gallery.getGallery().getSelectedView().findViewById(999990) instanceof WebView);
	}

	@Test
	public void slideshowOfOneAlbumAdvancesAndStops() {
		// The interval preference is a string; "1" makes the next slide arrive well within
		// waitFor's limit.
		prefs().edit().putString("slideshowInterval", "1").commit();
		ThumbnailActivity thumbs = openThumbnails();
		shadowOf(thumbs).clickMenuItem(R.id.slideshow);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, nextStarted(thumbs)).setup().get();
		waitFor("the slideshow", gallery::isSlideshow);
		waitFor("the next slide", () -> gallery.getGallery().getCurrentItem() == 1);
		// A local broadcast with the stop action ends the slideshow.
		LocalBroadcastManager.getInstance(gallery).sendBroadcast(new Intent(GalleryActivity.INTENT_RECEIVER_STOP_SLIDESHOW));
		waitFor("the stop", () -> !gallery.isSlideshow());
	}

	@Test
	public void slideshowOfAllAlbumsMixesTheVisitedAlbums() {
		prefs().edit().putString("slideshowInterval", "1").commit();
		SelectAlbumActivity albums = openAlbums();
		openThumbnails(albums, 0, 3);
		// Visiting both albums first means the all-albums slideshow mixes their 3 + 2 photos,
		// giving the 5 items checked below.
		openThumbnails(albums, 1, 2);
		shadowOf(albums).clickMenuItem(R.id.slideshow);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, nextStarted(albums)).setup().get();
		waitFor("the slideshow", gallery::isSlideshow);
		assertEquals(5, gallery.getGallery().getAdapter().getCount());
		waitFor("the next slide", () -> gallery.getGallery().getCurrentItem() == 1);
	}

	@Test
	public void ratePhotosAndFilterByRating() {
		ThumbnailActivity thumbs = openThumbnails();
		GalleryActivity gallery = openGallery(thumbs, 1);
		RatingBar bar = (RatingBar)gallery.findViewById(R.id.ratingbar);
		bar.setRating(3);
		// The listener is called directly with fromUser true, as a touch would, so the rating is
		// saved.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3, true);
		gallery.finish();
		// Resuming the thumbnail screen after the gallery closes lets it pick up the new rating.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(thumbs);
		shadowOf(thumbs).clickMenuItem(R.id.filter);
		ListView rows = (ListView)latestDialog().findViewById(R.id.filter);
		// Row 2 of the filter dialog leaves only sea.jpg, the photo at position 1 that was rated
		// 3.
		tap(rows, 2);
		GridView grid = (GridView)thumbs.findViewById(R.id.grid);
		waitFor("the filtered thumbnails", () -> grid.getAdapter().getCount() == 1);
		assertEquals("sea.jpg", ((SmugImage)grid.getAdapter().getItem(0)).get("FileName"));
	}

	@Test
	public void photoInfoShowsTheImageRecord() {
		ThumbnailActivity thumbs = openThumbnails();
		// Opens details for position 2, sunset.jpg.
		contextItem(thumbs, thumbs.findViewById(R.id.grid), 2, R.id.details);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextStarted(thumbs)).setup().get();
		assertEquals("sunset.jpg", ((TextView)info.findViewById(R.id.titleName)).getText().toString());
		assertTrue(((TextView)info.findViewById(R.id.dimensions)).getText().toString().contains("480"));
	}

	@Test
	public void savePhotoToDownloads() {
		// The storage permission is granted first, and position 1 saves sea.jpg into the Downloads
		// folder.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ThumbnailActivity thumbs = openThumbnails();
		contextItem(thumbs, thumbs.findViewById(R.id.grid), 1, R.id.save);
		File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/sea.jpg");
		waitFor("the saved photo", () -> saved.length() > 0);
		// The toast is polled because the save finishes in the background.
		waitFor("the message", () -> thumbs.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareOnePhoto() {
		ThumbnailActivity thumbs = openThumbnails();
		contextItem(thumbs, thumbs.findViewById(R.id.grid), 0, R.id.send);
		Intent chooser = nextStarted(thumbs);
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is shared through the app's FileProvider authority; ServiceTestBase clears
		// FileProvider's cache before each test.
		assertEquals("com.bravazo.shutterfolio.fileprovider", uri.getAuthority());
	}

	@Test
	public void shareSeveralPhotos() {
		ThumbnailActivity thumbs = openThumbnails();
		shadowOf(thumbs).clickMenuItem(R.id.selectMultiple);
		GridView grid = (GridView)thumbs.findViewById(R.id.grid);
		tap(grid, 0);
		tap(grid, 2);
		// Positions 0 and 2 are selected, so the multiple send carries two streams.
		thumbs.shareMultiple();
		Intent send = nextStarted(thumbs).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void sharingPhotosTheServiceCannotSendShowsTheError() {
		ThumbnailActivity thumbs = openThumbnails();
		shadowOf(thumbs).clickMenuItem(R.id.selectMultiple);
		tap((GridView)thumbs.findViewById(R.id.grid), 0);
		// The server stops after the selection, so fetching the photos to share fails and the I/O
		// error dialog appears.
		server.stop();
		thumbs.shareMultiple();
		assertEquals(thumbs.getString(R.string.error_ioexception), latestDialog().getContentView().getText().toString());
	}

	@Test
	public void setPhotoAsWallpaper() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
		ThumbnailActivity thumbs = openThumbnails();
		contextItem(thumbs, thumbs.findViewById(R.id.grid), 0, R.id.wallpaper);
		assertEquals(thumbs.getString(R.string.message_wallpaperset), latestDialog().getContentView().getText().toString());
		// The wallpaper manager's system bitmap is set once the photo is applied.
		assertTrue(shadowOf(android.app.WallpaperManager.getInstance(thumbs)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM) != null);
	}

	@Test
	public void viewThePhotoOwnersAlbums() {
		SharedSitesActivity sites = openSharedSites(openAlbums());
		// Opening the first shared site shows its one photo; viewstream then opens the owner's
		// album list with its one album.
		tap((AdapterView<?>)sites.getListView(), 0);
		ThumbnailActivity thumbs = thumbnailsOpenedBy(sites, 1);
		contextItem(thumbs, thumbs.findViewById(R.id.grid), 0, R.id.viewstream);
		SelectAlbumActivity owners = Robolectric.buildActivity(SelectAlbumActivity.class, nextStarted(thumbs)).setup().get();
		waitFor("the owner's albums", () -> owners.getListAdapter() != null && owners.getListAdapter().getCount() == 1);
		openThumbnails(owners, 0, 1);
	}

	@Test
	public void aDownloadCutShortIsNotKeptAsFetched() throws Exception {
		// A raw one-connection server that answers with a truncated body.
		try (ServerSocket host = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = host.accept()) {
					// A single read of up to 4096 bytes consumes the request before the reply is
					// sent.
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					// The header promises 5000 bytes but only 10 follow before the socket closes,
					// so the download ends short.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n0123456789".getBytes());
					out.flush();
				} catch (Exception e) {
				}
			}).start();
			// Points the app's service address at this socket.
			System.setProperty("shutterfolio.server", "http://127.0.0.1:" + host.getLocalPort());
			File photo = new File(temp.getRoot(), "cache/photo.jpg");
			try {
				HttpHelpers.getImage(app, null, "s", photo, "http://im1.shutterfly.com/photo.jpg");
				throw new AssertionError("the cut download succeeded");
			} catch (UserException e) {
				// After the failure, no partial file may be left at the target path.
				assertFalse(photo.exists());
			}
		}
	}

	@Test
	public void aDecodedPhotoIsKeptInMemoryAndAMissingOneIsNot() {
		ImageCache cache = new ImageCache();
		String photo = new File(data, "ann/Beach/sea.jpg").getAbsolutePath();
		// Decoding the same path twice returns the same object, so the second result comes from
		// memory.
		assertSame(cache.decodeFile(photo), cache.decodeFile(photo));
		// A file that does not exist decodes to null.
		assertNull(cache.decodeFile(new File(data, "gone.jpg").getAbsolutePath()));
	}
}
