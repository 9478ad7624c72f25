package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.AccountFile;
import com.bravazo.shutterfolio.stubs.PhotoServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest extends ServiceTestBase {
	@Before
	public void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private File camera(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		Files.copy(new File(data, "ann/Beach/sea.jpg").toPath(), file.toPath());
		return file;
	}

	private UploaderActivity share(Intent intent) {
		service();
		UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, intent).setup().get();
		deliverStarts();
		waitFor("the upload screen", () -> uploader.getSupportFragmentManager().findFragmentByTag("uploadPreparing") != null
				|| uploader.getSupportFragmentManager().findFragmentByTag("uploading") != null);
		return uploader;
	}

	private static Fragment fragment(UploaderActivity uploader, String tag) {
		waitFor(tag, () -> uploader.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& uploader.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return uploader.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** How many screens lie in the uploader's fragment container. */
	private static int screens(UploaderActivity uploader) {
		return ((ViewGroup)uploader.findViewById(R.id.fragment_container)).getChildCount();
	}

	@Test
	public void uploadOnePhotoSharedFromAnotherApp() throws Exception {
		openAlbums();
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(camera("new.jpg")));
		UploaderActivity uploader = share(send);
		// the user grants the storage permission the screen asked for
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		uploader.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Fragment prepare = fragment(uploader, "uploadPreparing");
		assertEquals(1, screens(uploader));
		assertEquals(1, ((ListView)prepare.getView().findViewById(R.id.list)).getAdapter().getCount());
		prepare.getView().findViewById(R.id.upload).performClick();
		deliverStarts();
		File uploaded = new File(data, "ann/Beach/new.jpg");
		waitFor("the upload", uploaded::isFile);
		waitFor("the completed notification", () -> notificationText().startsWith("Completed uploading"));
		TextView done = (TextView)fragment(uploader, "uploading").getView().findViewById(R.id.nophotos);
		waitFor("the queue shown empty", () -> done.getVisibility() == View.VISIBLE);
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		StringBuilder texts = new StringBuilder();
		for (Notification n : shadowOf(manager).getAllNotifications())
			texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		return texts.toString();
	}

	/** Auto upload of the camera folder into the Forest album. */
	private static void autoUploadSettings() {
		prefs().edit().putBoolean("autoupload", true).putBoolean("synchronize", false).putLong("autouploadtime", 0)
				.putString("uploadLocation", new File(Environment.getExternalStorageDirectory(), "DCIM").getAbsolutePath())
				.putString("autouploadalbum", "YW5uL0ZvcmVzdA").commit();
	}

	@Test
	public void autoUploadOfCameraPhotosWhenCharging() throws Exception {
		openAlbums();
		autoUploadSettings();
		onWifi();
		camera("auto.jpg");
		service();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		waitFor("the auto upload", 90, () -> new File(data, "ann/Forest/auto.jpg").isFile());
	}

	@Test
	public void autoUploadIsForTheDefaultAccountOnly() throws Exception {
		SmugMug smugMug = openAlbums().getSmugMug();
		SmugAlbum[] albums = smugMug.getAlbums(app, 0, false);
		autoUploadSettings();
		camera("auto.jpg");
		prefs().edit().putString("currentUser", "ann@example.com").commit();
		service().autoUpload(smugMug, albums, false);
		assertFalse(new File(data, "ann/Forest/auto.jpg").exists());
		prefs().edit().remove("currentUser").commit();
		service().autoUpload(smugMug, albums, false);
		assertTrue(new File(data, "ann/Forest/auto.jpg").isFile());
	}

	@Test
	public void instantUploadOfANewCameraPhoto() throws Exception {
		openAlbums();
		autoUploadSettings();
		prefs().edit().putBoolean("autouploadInstantly", true).commit();
		onWifi();
		camera("instant.jpg");
		service();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the instant upload", 30, () -> {
			deliverStarts();
			return new File(data, "ann/Forest/instant.jpg").isFile();
		});
	}

	@Test
	public void uploadSeveralPhotosIntoTheAlbumChosenInTheEditor() throws Exception {
		openAlbums();
		ArrayList<Uri> photos = new ArrayList<>();
		photos.add(Uri.fromFile(camera("one.jpg")));
		photos.add(Uri.fromFile(camera("two.jpg")));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		UploaderActivity uploader = share(send);
		Fragment prepare = fragment(uploader, "uploadPreparing");
		prepare.getView().findViewById(R.id.editStart).performClick();
		Intent edit = nextStarted(uploader);
		UploadDataActivity editor = Robolectric.buildActivity(UploadDataActivity.class, edit).setup().get();
		Spinner albums = (Spinner)editor.findViewById(R.id.galleries);
		for (int i = 0; i < albums.getCount(); i++)
			if ("Forest".equals(((SmugAlbum)albums.getItemAtPosition(i)).get("Title")))
				albums.setSelection(i);
		editor.findViewById(R.id.save).performClick();
		shadowOf(uploader).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		prepare.getView().findViewById(R.id.upload).performClick();
		deliverStarts();
		waitFor("both uploads", () -> new File(data, "ann/Forest/one.jpg").isFile() && new File(data, "ann/Forest/two.jpg").isFile());
	}

	@Test
	public void withNoAccountTheUploaderAsksToStartTheApp() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/a.jpg"));
		service();
		UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, send).setup().get();
		assertEquals(uploader.getString(R.string.start_full), latestDialog().getContentView().getText().toString());
	}

	/** Hands the sync service one photo to upload into Beach, as the uploader's Upload button does. */
	private void upload(Uri photo) {
		UploadData item = new UploadData();
		item.m_url = photo.toString();
		item.m_album = "YW5uL0JlYWNo";
		service().onStartCommand(new Intent(app, SyncService.class).putExtra("UploadData", new ArrayList<>(Collections.singletonList(item))), 0, 1);
	}

	/** Queues an upload while the service cannot be reached, and opens the queue from the album menu. */
	private UploaderActivity failedUploadQueue() throws Exception {
		return failedUploadQueueScreen().get();
	}

	private ActivityController<UploaderActivity> failedUploadQueueScreen() throws Exception {
		SelectAlbumActivity albums = openAlbums();
		Uri late = Uri.fromFile(camera("late.jpg"));
		server.stop();
		upload(late);
		waitFor("the failure", () -> SyncService.readManualUploadFailures(app).size() == 1);
		shadowOf(albums).clickMenuItem(R.id.uploads);
		ActivityController<UploaderActivity> uploader = Robolectric.buildActivity(UploaderActivity.class, nextStarted(albums)).setup();
		View queue = fragment(uploader.get(), "uploading").getView();
		assertEquals(View.VISIBLE, queue.findViewById(R.id.retry).getVisibility());
		return uploader;
	}

	@Test
	public void retryTheFailedUploads() throws Exception {
		UploaderActivity uploader = failedUploadQueue();
		server = new PhotoServer(data);
		System.setProperty("shutterfolio.server", "http://127.0.0.1:" + server.start(0));
		fragment(uploader, "uploading").getView().findViewById(R.id.retry).performClick();
		deliverStarts();
		waitFor("the retried upload", () -> new File(data, "ann/Beach/late.jpg").isFile());
		waitFor("one screen showing the queue empty", () -> screens(uploader) == 1
				&& fragment(uploader, "uploading").getView().findViewById(R.id.nophotos).getVisibility() == View.VISIBLE);
	}

	@Test
	public void clearTheFailedUploads() throws Exception {
		UploaderActivity uploader = failedUploadQueue();
		View queue = fragment(uploader, "uploading").getView();
		queue.findViewById(R.id.clear).performClick();
		deliverStarts();
		assertEquals(View.VISIBLE, queue.findViewById(R.id.nophotos).getVisibility());
		assertEquals(0, SyncService.readManualUploadFailures(app).size());
	}

	@Test
	public void anUploadWhoseContentBreaksOffFails() throws Exception {
		openAlbums();
		Uri content = Uri.parse("content://photos.example/photo/1");
		shadowOf(app.getContentResolver()).registerInputStream(content, new InputStream() {
			int given;
			@Override
			public int read() throws IOException {
				if (given++ < 100)
					return 0;
				throw new IOException("the photo's source went away");
			}
		});
		upload(content);
		waitFor("the failure", () -> SyncService.readManualUploadFailures(app).size() == 1);
		assertEquals(3, new File(data, "ann/Beach").list().length);
	}

	@Test
	public void anUploadRunThatCannotSignInLetsTheNextOneStart() throws Exception {
		openAlbums();
		server.stop();
		SDKHelper.deleteSessionTime(app);
		upload(Uri.fromFile(camera("first.jpg")));
		// the run starts 4 s after the start and fails at once
		Thread.sleep(6000);
		restartServer();
		upload(Uri.fromFile(camera("next.jpg")));
		waitFor("the next upload", () -> new File(data, "ann/Beach/next.jpg").isFile());
	}

	@Test
	public void theFailedUploadsOutliveARotation() throws Exception {
		ActivityController<UploaderActivity> uploader = failedUploadQueueScreen();
		uploader.recreate();
		waitFor("the queue", () -> fragment(uploader.get(), "uploading").getView().findViewById(R.id.retry).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theUploaderOpensForTheAccountHandedIn() throws Throwable {
		openAlbums();
		UploaderActivity uploader = share(new Intent(app, UploaderActivity.class).putExtra("account", AccountFile.read(SDKHelper.openFileInput(app, AccountFile.FILENAME)).get(0)));
		assertEquals(1, screens(uploader));
	}
}
