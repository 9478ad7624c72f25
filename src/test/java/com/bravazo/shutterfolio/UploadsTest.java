package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.shutterfolio.data.UploadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest extends ServiceTestBase {
	private SyncService service;
	private Application app;

	@Before
	public void startService() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Runs the sync service as the host would: created once, bound, and handed each start. */
	private SyncService service() {
		if (service == null) {
			service = Robolectric.buildService(SyncService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.onBind(null));
		}
		return service;
	}

	private void deliverStarts() {
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null)
			if (SyncService.class.getName().equals(start.getComponent().getClassName()))
				service().onStartCommand(start, 0, 1);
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

	@Test
	public void uploadOnePhotoSharedFromAnotherApp() throws Exception {
		openAlbums();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(camera("new.jpg")));
		UploaderActivity uploader = share(send);
		Fragment prepare = fragment(uploader, "uploadPreparing");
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
}
