/*
 * Robolectric tests of the album list screen, run against the local photo service that
 * ServiceTestBase starts on the sample data. Each test signs in through openAlbums and then acts
 * through the options menu, context items, the search field or direct calls. Albums load in
 * background tasks, so results are polled with waitFor, which runs the main looper every 50 ms for
 * up to 20 s. Tests change what the service returns by editing the sample folders under data, or
 * by stopping or restarting the server. The last test calls the HTTP helpers directly against a
 * socket that never answers and expects each call to fail with UserException.
 */
package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.bravazo.shutterfolio.data.SmugAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.http.JSONHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest extends ServiceTestBase {

	/**
	 * Reads the "Title" entry of the album at the position; it throws ClassCastException if the
	 * adapter holds anything other than SmugAlbum items.
	 */
	private static String title(ListAdapter adapter, int position) {
		return (String)((SmugAlbum)adapter.getItem(position)).get("Title");
	}

	@Test
	public void albumListLoadsTheCovers() {
		SelectAlbumActivity albums = openAlbums();
		SmugAlbum beach = (SmugAlbum)albums.getListAdapter().getItem(0);
		// The "RANDOM" entry is filled with a cover file path in the background, so it is null
		// when the list first appears.
		waitFor("the cover", () -> beach.get("RANDOM") != null);
		assertTrue(new File((String)beach.get("RANDOM")).length() > 0);
	}

	@Test
	public void refreshShowsANewAlbum() throws Exception {
		SelectAlbumActivity albums = openAlbums();
		// A new folder holding a photo copied from Beach makes the service list a fourth album
		// next to the sample's three.
		File zoo = new File(data, "ann/Zoo/lion.jpg");
		zoo.getParentFile().mkdirs();
		java.nio.file.Files.copy(new File(data, "ann/Beach/sea.jpg").toPath(), zoo.toPath());
		shadowOf(albums).clickMenuItem(R.id.refresh);
		// The refresh reloads asynchronously, so the count is polled until it goes from 3 to 4.
		waitFor("the new album", () -> albums.getListAdapter().getCount() == 4);
	}

	@Test
	public void filterNarrowsTheList() {
		SelectAlbumActivity albums = openAlbums();
		((EditText)albums.findViewById(R.id.searchField)).setText("for");
		// "for" matches "Forest" despite the capital F, so this assertion relies on the filter
		// ignoring case.
		assertEquals(1, albums.getListAdapter().getCount());
		assertEquals("Forest", title(albums.getListAdapter(), 0));
		albums.findViewById(R.id.clearsearch).performClick();
		// Clearing the search brings back all three sample albums.
		assertEquals(3, albums.getListAdapter().getCount());
	}

	@Test
	public void sortAToZAndByDate() {
		// Two days in milliseconds: 2*24*3600 = 172800, and the 1000L factor makes the product a
		// long, 172,800,000.
		long old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		for (File f : new File(data, "ann/Beach").listFiles())
			f.setLastModified(old);
		// The folder's own time is backdated as well as its files, so Beach is the oldest album
		// whichever timestamp is read, and Forest comes first in the default order.
		new File(data, "ann/Beach").setLastModified(old);
		SelectAlbumActivity albums = openAlbums();
		assertEquals("Forest", title(albums.getListAdapter(), 0));
		shadowOf(albums).clickMenuItem(R.id.sortAZ);
		// Each sort runs through the looper, so the first title is polled rather than asserted at
		// once.
		waitFor("A-Z order", () -> "Beach".equals(title(albums.getListAdapter(), 0)));
		shadowOf(albums).clickMenuItem(R.id.sortDate);
		waitFor("date order", () -> "Forest".equals(title(albums.getListAdapter(), 0)));
	}

	@Test
	public void hideUnhideAndShowHidden() {
		SelectAlbumActivity albums = openAlbums();
		// Hides the first album through a context menu built by contextItem, which drops the count
		// from 3 to 2.
		contextItem(albums, albums.getListView(), 0, R.id.hide);
		waitFor("the album hidden", () -> albums.getListAdapter().getCount() == 2);
		// The same hide id on the options menu shows hidden albums again, so the count returns to
		// 3.
		shadowOf(albums).clickMenuItem(R.id.hide);
		waitFor("hidden albums shown", () -> albums.getListAdapter().getCount() == 3);
		contextItem(albums, albums.getListView(), 0, R.id.unhide);
		shadowOf(albums).clickMenuItem(R.id.hide);
		// After the first album is unhidden, switching hidden albums off again still shows all 3.
		waitFor("no album hidden", () -> albums.getListAdapter().getCount() == 3);
	}

	@Test
	public void categoryViewSaysThereAreNoCategories() {
		// commit writes the preference synchronously, so the screen built below starts in the
		// category view.
		prefs().edit().putBoolean("categories", true).commit();
		signIn("ann@example.com", "secret");
		SelectAlbumActivity albums = org.robolectric.Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		// latestDialog waits for a showing MaterialDialog that has no progress bar.
		assertEquals("Categories", latestDialog().getTitleView().getText().toString());
		assertEquals(0, albums.getListAdapter().getCount());
	}

	@Test
	public void anExpiredSessionLogsInAgain() throws Exception {
		SelectAlbumActivity albums = openAlbums();
		// restartServer deletes sessions.txt, so the session held from the first sign-in is
		// unknown to the new server.
		restartServer();
		new File(data, "ann/Zoo").mkdirs();
		shadowOf(albums).clickMenuItem(R.id.refresh);
		// Zoo is an empty folder here, yet the count is expected to be 4, so the refresh must sign
		// in again and list an album with no photos.
		waitFor("the albums after a new login", () -> albums.getListAdapter().getCount() == 4);
	}

	@Test
	public void anUnreachableServiceShowsTheError() {
		SelectAlbumActivity albums = openAlbums();
		server.stop();
		shadowOf(albums).clickMenuItem(R.id.refresh);
		// The dialog text must be the I/O error string once the server stops answering.
		assertEquals(albums.getString(R.string.error_ioexception), latestDialog().getContentView().getText().toString());
	}

	@Test
	public void pullToRefreshAListOfAlbumsHandedInStops() {
		SelectAlbumActivity all = openAlbums();
		SmugAlbum[] handed = { (SmugAlbum)all.getListAdapter().getItem(0) };
		// The "album" extra hands the screen a one-album array instead of letting it load the
		// account's list.
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class, new Intent(app, SelectAlbumActivity.class).putExtra("album", handed)).setup().get();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout)albums.findViewById(R.id.swipeRefresh);
		// The spinner is set first so the assertion below shows that refresh clears it.
		swipe.setRefreshing(true);
		albums.refresh();
		assertEquals(1, albums.getListAdapter().getCount());
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void aStalledServiceEndsInAnErrorInsteadOfAHang() throws Exception {
		// Port 0 takes any free port; the operating system accepts connections into its backlog,
		// but nothing reads or answers them.
		try (ServerSocket stalled = new ServerSocket(0)) {
			// connections are taken but never answered
			String base = "http://127.0.0.1:" + stalled.getLocalPort();
			// Points the app's service address at the stalled socket as well as the URLs passed
			// below.
			System.setProperty("shutterfolio.server", base);
			// Four threads let the four calls wait at the same time, so the test takes about one
			// timeout rather than four.
			ExecutorService calls = Executors.newFixedThreadPool(4);
			Callable<?>[] each = {
				() -> HttpHelpers.getHTTPGetData(null, base + "/userid/u/album", "s"),
				() -> HttpHelpers.getHTTPPostData(base + "/user/u/auth", new HashMap<String, String>()),
				() -> { HttpHelpers.getImage(app, null, "s", new File(temp.getRoot(), "photo.jpg"), base + "/photo.jpg"); return null; },
				() -> JSONHelpers.callJSON(base + "/api", "albums.get", new HashMap<String, String>()) };
			Future<?>[] answers = new Future<?>[each.length];
			for (int i = 0; i < each.length; i++)
				answers[i] = calls.submit(each[i]);
			for (Future<?> answer : answers)
				try {
					// A call that is still blocked after 45 s throws TimeoutException, which is
					// not caught here and fails the test.
					answer.get(45, TimeUnit.SECONDS);
					throw new AssertionError("a stalled call succeeded");
				} catch (ExecutionException e) {
					// Failing is not enough: the failure must reach the caller as a UserException.
					assertTrue(e.getCause() instanceof UserException);
				}
			calls.shutdownNow();
		}
	}
}
