/*
 * Tests of offline downloads by the sync service and of moving the download folder. The sync
 * service runs on the test thread: service creates and binds it once, and deliverStarts hands it
 * each start intent the screens queue. A download counts as ended once the SYNC_DATE preference
 * for the account, keyed by SYNC_DATE plus the user name, becomes non-zero. albumStore and
 * pictures count files on disk to check what was fetched, skipped, deleted or moved.
 */
package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.shutterfolio.data.SmugAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends ServiceTestBase {

	/** The downloads of one album: its photo files, thumbnails and full size, covers left out. */
	private File albumStore(String albumId) {
		// Joins the data directory, the storage location, a dot and the album id with no separator
		// added between them.
		return new File(SDKHelper.getDataDirectoryProperty(app) + SDKHelper.getStorageLocation(app) + "." + albumId);
	}

	/**
	 * Counts files recursively, skipping any directory named .thumbnail-large and treating a
	 * missing directory, where listFiles returns null, as 0. For example, three files plus a
	 * .thumbnail-large folder holding three more counts 3.
	 */
	private static int pictures(File dir) {
		int count = 0;
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files)
			count += f.isDirectory() ? (f.getName().equals(".thumbnail-large") ? 0 : pictures(f)) : 1;
		return count;
	}

	private SyncStatsActivity syncStats() {
		// The service is created and registered for binding before the status screen is built, so
		// the bind made during setup finds it.
		service();
		return Robolectric.buildActivity(SyncStatsActivity.class).setup().get();
	}

	/** Forces a download from the status screen and waits for it to end. */
	private SyncStatsActivity forceDownload(String user) {
		SyncStatsActivity stats = syncStats();
		stats.findViewById(R.id.forcebutton).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		// Start intents only wait in the shadow application's queue; the download runs when they
		// are delivered here.
		deliverStarts();
		// Downloads get up to 60 s. The user part of the key is "" for the first account and the
		// email for an added one.
		waitFor("the download", 60, () -> prefs().getLong(SyncService.SYNC_DATE + user, 0) > 0);
		return stats;
	}

	@Test
	public void forcedDownloadThenTheAlbumsOpenOffline() {
		SelectAlbumActivity albums = openAlbums();
		forceDownload("");
		// Beach's three photos give 6 files and Forest's two give 4, matching two stored files per
		// photo.
		assertEquals(6, pictures(albumStore("YW5uL0JlYWNo")));
		assertEquals(4, pictures(albumStore("YW5uL0ZvcmVzdA")));
		// With the server stopped, the gallery can only show the photo from the downloaded files.
		server.stop();
		GalleryActivity gallery = openGallery(openThumbnails(albums, 0, 3), 2);
		waitFor("the photo offline", () -> ((ImageView)gallery.getGallery().getSelectedView().getTag()).getDrawable() != null);
	}

	@Test
	public void albumsLeftOutInTheDownloadSettingsAreNotDownloaded() {
		// a second account, whose settings carry its name
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("add", true)).setup().get();
		((EditText)login.findViewById(R.id.userid)).setText("ann@example.com");
		((EditText)login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.login).performClick();
		// An account added with the "add" extra keeps settings that carry its name, which is why
		// the forced download below waits on a key ending in the email.
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class, nextStarted(login)).setup().get();
		waitFor("the albums", () -> albums.getListAdapter() != null && albums.getListAdapter().getCount() > 0);
		DownloadSettingsActivity choice = Robolectric.buildActivity(DownloadSettingsActivity.class,
				new Intent().putExtra("account", albums.getSmugMug().getAccount())).setup().get();
		AdapterView<?> list = choice.getListView();
		// Tapping the Beach row leaves that album out of the download set.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Beach".equals(((SmugAlbum)list.getAdapter().getItem(i)).get("Title")))
				tap(list, i);
		forceDownload("ann@example.com");
		// Beach stays empty while Forest is still fully fetched.
		assertEquals(0, pictures(albumStore("YW5uL0JlYWNo")));
		assertEquals(4, pictures(albumStore("YW5uL0ZvcmVzdA")));
	}

	@Test
	public void stopAForcedDownloadThenDeleteTheDownloads() {
		openAlbums();
		SyncStatsActivity stats = syncStats();
		stats.findViewById(R.id.forcebutton).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		// Stop is pressed before the queued start is delivered, so the start finds the download
		// already stopped.
		stats.findViewById(R.id.stopbutton).performClick();
		deliverStarts();
		try {
			Thread.sleep(2000); // the forced start would have run after one second
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The key without a user suffix belongs to the first account; it is still 0, so no
		// download ran.
		assertEquals(0, prefs().getLong(SyncService.SYNC_DATE, 0));

		forceDownload("");
		// The delete button asks for confirmation, and the deletion runs in the background, so it
		// is polled.
		stats.findViewById(R.id.button).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the downloads deleted", () -> pictures(albumStore("YW5uL0JlYWNo")) == 0 && pictures(albumStore("YW5uL0ZvcmVzdA")) == 0);
		// After the deletion the status line falls back to the not-yet-completed text.
		assertEquals(stats.getString(R.string.error_notyetcompleted), ((TextView)stats.findViewById(R.id.syncdate)).getText().toString());
	}

	@Test
	public void changeTheStorageLocationMovesTheDownloads() {
		SelectAlbumActivity albums = openAlbums();
		openThumbnails(albums, 0, 3);
		File old = albumStore("YW5uL0JlYWNo");
		// Opening the album caches its three thumbnails in the old store.
		waitFor("the cached thumbnails", () -> pictures(old) == 3);
		String from = SDKHelper.getDataDirectoryProperty(app);
		DownloadLocationActivity location = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
		location.findViewById(R.id.save).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		// The location screen starts the move with the old folder; the test checks that extra and
		// then builds the move screen itself.
		assertEquals(from, nextStarted(location).getStringExtra("oldLocation"));
		// This host has one storage volume, so the move goes to a card folder, as the location
		// screen asks it to for a card.
		String card = ShadowEnvironment.addExternalDir("card").getAbsolutePath() + "/";
		Intent intent = new Intent(app, LocationMoveActivity.class).putExtra("oldLocation", from).putExtra("newLocation", card);
		LocationMoveActivity move = Robolectric.buildActivity(LocationMoveActivity.class, intent).setup().get();
		// The move screen finishes when the move ends.
		waitFor("the move", move::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
		assertEquals(card, prefs().getString("storageLocation", null));
		assertEquals(0, pictures(old));
		// The new store lies under the card path, then the storage prefix for that card, the app
		// id, "/files/." and the album id.
		assertEquals(3, pictures(new File(card + SDKHelper.getStorageLocationPrefix(card) + SDKHelper.getAppId() + "/files/.YW5uL0JlYWNo")));
	}

	@Test
	public void aMoveInProgressStopsTheSyncUntilItEnds() {
		// With the "piccancel" property set to "true", the service reports itself cancelled until
		// resetCancel is called.
		System.setProperty("piccancel", "true");
		assertTrue(service().isCancelled());
		service().resetCancel();
		assertFalse(service().isCancelled());
	}

	@Test
	public void aMoveToAPlaceWhereNoFolderCanBeMadeKeepsTheLocation() throws Exception {
		openAlbums();
		String from = prefs().getString("storageLocation", null);
		// a plain file, so no folder can be made below it
		String blocked = temp.newFile("blocked").getAbsolutePath() + "/";
		Intent intent = new Intent(app, LocationMoveActivity.class).putExtra("oldLocation", SDKHelper.getDataDirectoryProperty(app)).putExtra("newLocation", blocked);
		LocationMoveActivity move = Robolectric.buildActivity(LocationMoveActivity.class, intent).setup().get();
		// Making the folder fails at once, and the move screen shows an error dialog.
		assertEquals("Error", latestDialog().getTitleView().getText().toString());
		Thread.sleep(500);
		// Waiting and then running the looper lets any delayed finish run, so the checks below see
		// the screen's final state.
		ShadowLooper.idleMainLooper();
		assertFalse(move.isFinishing());
		// The storage preference keeps the old location.
		assertEquals(from, prefs().getString("storageLocation", null));
	}
}
