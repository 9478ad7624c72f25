/*
 * Exercises album creation, renaming and deletion, the contacts and shared-sites lists, and search
 * through Robolectric. It checks both the screens and the folders under the data directory that
 * hold each user's albums. Each test starts from ann's album list and follows the intents each
 * screen starts. It waits with waitFor because the loads and saves run as tasks on thread pools,
 * not on the main thread.
 */
package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.shutterfolio.adapters.ContactListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.data.UploadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlbumManagementTest extends ServiceTestBase {

	/** Types the title into the album screen the intent opens and saves it. */
	private static CreateAlbumActivity saveTitle(Intent intent, String title) {
		// Used for both creating and renaming: saving must finish the screen with RESULT_CREATED,
		// which the caller then passes back to the screen that opened it.
		CreateAlbumActivity create = Robolectric.buildActivity(CreateAlbumActivity.class, intent).setup().get();
		((EditText)create.findViewById(R.id.title)).setText(title);
		create.findViewById(R.id.create).performClick();
		waitFor("the album saved", create::isFinishing);
		assertEquals(Constants.RESULT_CREATED, shadowOf(create).getResultCode());
		return create;
	}

	@Test
	public void createAnAlbum() {
		SelectAlbumActivity albums = openAlbums();
		shadowOf(albums).clickMenuItem(R.id.newalbum);
		Intent intent = nextStarted(albums);
		saveTitle(intent, "Zoo");
		assertTrue(new File(data, "ann/Zoo").isDirectory());
		// The result is handed to the list by hand; the list then reloads and grows from ann's 3
		// albums to 4.
		shadowOf(albums).receiveResult(intent, Constants.RESULT_CREATED, null);
		waitFor("the new album", () -> albums.getListAdapter().getCount() == 4);
	}

	@Test
	public void plusButtonOfTheUploadEditorCreatesAnAlbum() {
		SelectAlbumActivity albums = openAlbums();
		UploadData item = new UploadData();
		item.m_url = "file:///sdcard/DCIM/a.jpg";
		ArrayList<UploadData> items = new ArrayList<>(Collections.singletonList(item));
		Intent open = new Intent(albums, UploadDataActivity.class).putExtra("account", albums.getSmugMug().getAccount()).putExtra("UploadData", items);
		UploadDataActivity editor = Robolectric.buildActivity(UploadDataActivity.class, open).setup().get();
		// The editor's create button asks for a refresh; once the new album returns
		// RESULT_CREATED, the editor's album spinner holds 3 entries.
		editor.findViewById(R.id.create).performClick();
		Intent intent = nextStarted(editor);
		assertTrue(intent.getBooleanExtra("refresh", false));
		saveTitle(intent, "Zoo");
		shadowOf(editor).receiveResult(intent, Constants.RESULT_CREATED, null);
		assertEquals(3, ((Spinner)editor.findViewById(R.id.galleries)).getAdapter().getCount());
	}

	@Test
	public void emptyTitleCreatesNothing() {
		SelectAlbumActivity albums = openAlbums();
		shadowOf(albums).clickMenuItem(R.id.newalbum);
		CreateAlbumActivity create = Robolectric.buildActivity(CreateAlbumActivity.class, nextStarted(albums)).setup().get();
		// With the title left empty nothing is saved: the screen stays open and ann's folder still
		// holds its 2 entries.
		create.findViewById(R.id.create).performClick();
		assertFalse(create.isFinishing());
		assertEquals(2, new File(data, "ann").list().length);
	}

	@Test
	public void renameAnAlbum() {
		SelectAlbumActivity albums = openAlbums();
		// Renaming starts from row 0's context menu, and the folder moves from Beach to Seaside.
		contextItem(albums, albums.getListView(), 0, R.id.edit);
		Intent intent = nextStarted(albums);
		saveTitle(intent, "Seaside");
		assertTrue(new File(data, "ann/Seaside").isDirectory());
		assertFalse(new File(data, "ann/Beach").exists());
		shadowOf(albums).receiveResult(intent, Constants.RESULT_CREATED, null);
		// The new title may sort to row 0 or row 1, so either row is accepted.
		waitFor("the renamed album", () -> "Seaside".equals(((SmugAlbum)albums.getListAdapter().getItem(1)).get("Title"))
				|| "Seaside".equals(((SmugAlbum)albums.getListAdapter().getItem(0)).get("Title")));
	}

	@Test
	public void deleteAnAlbum() {
		SelectAlbumActivity albums = openAlbums();
		contextItem(albums, albums.getListView(), 0, R.id.delete);
		// Deleting asks for confirmation; the positive button removes Beach's folder and the list
		// drops to 2.
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the album gone", () -> albums.getListAdapter().getCount() == 2);
		assertFalse(new File(data, "ann/Beach").exists());
	}

	@Test
	public void photosSharedWithMe() {
		SelectAlbumActivity albums = openAlbums();
		// Turning on exploreContacts and refreshing adds a CONTACTS tile as a fourth entry.
		prefs().edit().putBoolean("exploreContacts", true).commit();
		shadowOf(albums).clickMenuItem(R.id.refresh);
		waitFor("the contacts tile", () -> albums.getListAdapter().getCount() == 4);
		tap((AdapterView<?>)albums.getListView(), tile(albums, "CONTACTS"));
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, nextStarted(albums)).setup().get();
		waitFor("the contacts", () -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 1);
		assertEquals("Bob", ((SmugAlbum)contacts.getListAdapter().getItem(0)).get("name"));
		// a row first drawn as the no-contacts row shows Bob's star and picture when reused
		ContactListAdapter list = (ContactListAdapter)contacts.getListAdapter();
		SmugAlbum[] bob = { (SmugAlbum)list.getItem(0) };
		SmugAlbum only = new SmugAlbum();
		only.put("only", true);
		// The placeholder album carries only the "only" key, so its row is drawn with the
		// placeholder look before being reused for Bob.
		list.setAlbums(new SmugAlbum[] { only });
		View row = list.getView(0, null, contacts.getListView());
		list.setAlbums(bob);
		row = list.getView(0, row, contacts.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.selectionimage).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.contactimage).getVisibility());
		tap((AdapterView<?>)contacts.getListView(), 0);
		// Tapping Bob opens his shared photos, and the first one shown in the gallery is rose.jpg.
		ThumbnailActivity thumbs = thumbnailsOpenedBy(contacts, 1);
		GalleryActivity gallery = openGallery(thumbs, 0);
		assertEquals("rose.jpg", ((SmugImage)gallery.getGallery().getSelectedItem()).get("FileName"));
	}

	@Test
	public void sharedSites() {
		SelectAlbumActivity albums = openAlbums();
		SmugAlbum posts = (SmugAlbum)albums.getListAdapter().getItem(tile(albums, "POSTS"));
		// The test waits until the POSTS tile's cover, a file path kept under RANDOM, is written
		// and non-empty before opening the sites.
		waitFor("the tile's cover", () -> posts.get("RANDOM") != null && new File((String)posts.get("RANDOM")).length() > 0);
		SharedSitesActivity sites = openSharedSites(albums);
		assertEquals("Bob's site", ((SmugAlbum)sites.getListAdapter().getItem(0)).get("name"));
		tap((AdapterView<?>)sites.getListView(), 0);
		thumbnailsOpenedBy(sites, 1);
	}

	@Test
	public void searchFindsPhotosAndOpensThem() {
		SelectAlbumActivity albums = openAlbums();
		// A bare album with the id CONTACTS is enough for launchAlbum to open the contacts list,
		// with no contacts tile needed.
		SmugAlbum contactsTile = new SmugAlbum();
		contactsTile.put("id", "CONTACTS");
		albums.launchAlbum(contactsTile);
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, nextStarted(albums)).setup().get();
		contacts.onSearchRequested();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(contacts)).setup().get();
		// An empty search opens nothing, while "sea" finds sea.jpg.
		search.findViewById(R.id.searchButton).performClick();
		assertNull(shadowOf(search).getNextStartedActivity());
		((EditText)search.findViewById(R.id.search)).setText("sea");
		search.findViewById(R.id.searchButton).performClick();
		ThumbnailActivity thumbs = thumbnailsOpenedBy(search, 1);
		GalleryActivity gallery = openGallery(thumbs, 0);
		assertEquals("sea.jpg", ((SmugImage)gallery.getGallery().getSelectedItem()).get("FileName"));
	}
}
