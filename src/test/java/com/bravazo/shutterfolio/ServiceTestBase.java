package com.bravazo.shutterfolio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugMug;

import com.bravazo.shutterfolio.stubs.PhotoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the photo service stand-in on a free port with the sample data, points the app at it,
 * and helps the tests wait for the app's background work.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServiceTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected PhotoServer server;
	protected File data;

	@Before
	public void startServer() throws Exception {
		// The app's singleton outlives one test in Robolectric's shared sandbox: start each test
		// as a fresh process would.
		for (Field cache : new Field[] { SmugMug.class.getDeclaredField("INSTANCE"), FileProvider.class.getDeclaredField("sCache") }) {
			cache.setAccessible(true);
			cache.set(null, cache.getType() == SmugMug.class ? null : new HashMap<>());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		// Robolectric's native graphics must set up on the main thread before a task decodes.
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsToBuffer(ByteBuffer.allocate(16));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		app = RuntimeEnvironment.getApplication();
		data = temp.newFolder("data");
		PhotoServer.makeSample(data);
		server = new PhotoServer(data);
		System.setProperty("shutterfolio.server", "http://127.0.0.1:" + server.start(0));
	}

	/** A restarted service whose sessions have expired. */
	protected void restartServer() throws Exception {
		server.stop();
		new File(data, "sessions.txt").delete();
		server = new PhotoServer(data);
		System.setProperty("shutterfolio.server", "http://127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() {
		// a task the test left running ends in it, not in the next test
		ThreadPoolExecutor tasks = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the screens' tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		if (service != null)
			service.onDestroy();
		server.stop();
		System.clearProperty("shutterfolio.server");
	}

	protected SyncService service;
	protected Application app;

	/** Runs the sync service as the host would: created once, bound, and handed each start. */
	protected SyncService service() {
		if (service == null) {
			service = Robolectric.buildService(SyncService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.onBind(null));
		}
		return service;
	}

	protected void deliverStarts() {
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null)
			if (SyncService.class.getName().equals(start.getComponent().getClassName()))
				service().onStartCommand(start, 0, 1);
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static void onWifi() {
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20, condition);
	}

	protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen the activity starts, waited for. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("a screen to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Taps the item at the position of an adapter view, as a user does. */
	protected static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the first album of the sample's first user and waits for its thumbnails. */
	protected static ThumbnailActivity openThumbnails() {
		return openThumbnails(openAlbums(), 0, 3);
	}

	/** Opens the album at the position and waits for its count of thumbnails. */
	protected static ThumbnailActivity openThumbnails(SelectAlbumActivity albums, int position, int count) {
		tap((AdapterView<?>)albums.getListView(), position);
		return thumbnailsOpenedBy(albums, count);
	}

	/** The thumbnail screen the activity opened, once it shows its count of photos. */
	protected static ThumbnailActivity thumbnailsOpenedBy(Activity activity, int count) {
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, nextStarted(activity)).setup().get();
		GridView grid = (GridView)thumbs.findViewById(R.id.grid);
		waitFor("the thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return thumbs;
	}

	/** Opens the gallery on the photo at the position of the first album. */
	protected static GalleryActivity openGallery(int position) {
		return openGallery(openThumbnails(), position);
	}

	/** Opens the gallery on the photo at the position of the thumbnails shown. */
	protected static GalleryActivity openGallery(ThumbnailActivity thumbs, int position) {
		tap((AdapterView<?>)thumbs.findViewById(R.id.grid), position);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, nextStarted(thumbs)).setup().get();
		int count = ((AdapterView<?>)thumbs.findViewById(R.id.grid)).getAdapter().getCount();
		waitFor("the gallery", () -> gallery.getGallery() != null && gallery.getGallery().getAdapter() != null && gallery.getGallery().getAdapter().getCount() == count);
		return gallery;
	}

	/** Opens the context menu of a list item and picks the item with the id, as a long press does. */
	protected static void contextItem(Activity activity, View list, int position, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		ContextMenu contextMenu = (ContextMenu)Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		activity.onCreateContextMenu(contextMenu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
		activity.onContextItemSelected(menu.findItem(itemId));
	}

	/** The newest dialog shown that is not a progress dialog. */
	protected static MaterialDialog latestDialog() {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ((MaterialDialog)ShadowDialog.getLatestDialog()).getProgressBar() == null);
		return (MaterialDialog)ShadowDialog.getLatestDialog();
	}

	/** Signs in through the login screen and answers the screen it then opens. */
	protected static Intent signIn(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)login.findViewById(R.id.userid)).setText(email);
		((EditText)login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return nextStarted(login);
	}

	/** The position in the album list of the album or tile with the id. */
	protected static int tile(SelectAlbumActivity albums, String id) {
		for (int i = 0; i < albums.getListAdapter().getCount(); i++)
			if (id.equals(((SmugAlbum)albums.getListAdapter().getItem(i)).get("id")))
				return i;
		throw new AssertionError("no " + id + " in the album list");
	}

	/** Taps the shared-sites tile of the album list and waits for the one site shared in the sample. */
	protected static SharedSitesActivity openSharedSites(SelectAlbumActivity albums) {
		tap((AdapterView<?>)albums.getListView(), tile(albums, "POSTS"));
		SharedSitesActivity sites = Robolectric.buildActivity(SharedSitesActivity.class, nextStarted(albums)).setup().get();
		waitFor("the sites", () -> sites.getListAdapter() != null && sites.getListAdapter().getCount() == 1);
		return sites;
	}

	/** Signs in as the sample's first user and opens the album screen it leads to. */
	protected static SelectAlbumActivity openAlbums() {
		Intent next = signIn("ann@example.com", "secret");
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class, next).setup().get();
		waitFor("the albums", () -> albums.getListAdapter() != null && albums.getListAdapter().getCount() > 0);
		return albums;
	}
}
