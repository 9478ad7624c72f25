/*
 * Shows the last synchronization's stats for the current user and lets the user force a sync run,
 * stop it, or delete downloaded files. The activity binds to SyncService on creation and, once
 * connected, registers itself as the binder's download listener, so each downloadsChanged callback
 * re-runs populate and calculateButtons on the UI thread. Stats come from SharedPreferences keys
 * suffixed with the current user name, and button visibility follows both the binder's running
 * state and the autoupload and synchronize preferences. Force on and force off reach SyncService
 * as start intents carrying boolean extras, while deletion runs in DeleteDownloadsAsyncTask behind
 * a progress dialog tracked through IProgress.
 */
package com.bravazo.shutterfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.DeleteDownloadsAsyncTask;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class SyncStatsActivity extends AppCompatActivity implements IProgress, ServiceConnection, DownloadServiceListener {
	/**
	 * Bytes per megabyte (1024 * 1024); stored byte sizes are turned into whole megabytes by
	 * integer division, so 1,572,864 bytes shows as 1MB.
	 */
	private static final long MB = 1048576;

	/**
	 * Medium date, short time formatter for the last sync timestamp; it must exist before populate
	 * first runs in onCreate.
	 */
	private DateFormat m_formatter = null;
	/**
	 * Progress dialog handed in through setProgress; stopProgress dismisses it and sets this back
	 * to null.
	 */
	private MaterialDialog m_progressDialog = null;
	private Button m_forceOnButton = null;
	private Button m_forceOffButton = null;
	private Button m_deleteDownloads = null;
	/**
	 * Binder of the bound SyncService; null until onServiceConnected and again after a disconnect,
	 * so each use checks for null first.
	 */
	private SyncServiceBinder m_service = null;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.syncstats);
		SDKHelper.homeUp(this);

		m_formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.getString("currentUser",null);
		boolean au = prefs.getBoolean("autoupload", false);
		boolean ad = prefs.getBoolean("synchronize", true);

		m_forceOnButton = (Button) findViewById(R.id.forcebutton);
		if (Constants.AMAZON || !au) {
			m_forceOnButton.setText("Force Download");
		}
		// With both autoupload and synchronize off there is nothing to force, so the button is
		// hidden; calculateButtons repeats this check because it resets visibility first.
		if (!au && !ad) {
			m_forceOnButton.setVisibility(View.GONE);
		}
		m_forceOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.forcedownloads)
						.content(R.string.forcewarning)
						.positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Only on confirmation: start the service with the forceon extra, then
						// refresh the buttons from the binder's isRunning state, which the next
						// downloadsChanged callback reads again.
						Intent intent = new Intent();
						intent.setClass(SyncStatsActivity.this, SyncService.class);
						intent.putExtra("forceon", true);
						startService(intent);
						calculateButtons();
					}
				}).negativeText(R.string.dialog_no).show();
			}
		});
		m_forceOffButton = (Button) findViewById(R.id.stopbutton);
		// Hidden at start; calculateButtons shows it only while the bound service reports that it
		// is running.
		m_forceOffButton.setVisibility(View.GONE);
		m_forceOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the force and delete buttons, stopping asks for no confirmation before
				// sending the forceoff extra.
				Intent intent = new Intent();
				intent.setClass(SyncStatsActivity.this, SyncService.class);
				intent.putExtra("forceoff", true);
				startService(intent);
				calculateButtons();
			}
		});

		m_deleteDownloads = (Button) findViewById(R.id.button);
		m_deleteDownloads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.deletedownloads)
						.content(R.string.deletewarning)
						.positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String del = getResources().getString(R.string.deletedownloads);
						String ing = getResources().getString(R.string.deletingdownloads);
						// Stored through setProgress so stopProgress can dismiss it; the delete
						// task is given this activity, which implements IProgress.
						MaterialDialog progressDialog = MyProgressDialog.show(SyncStatsActivity.this, del, ing, true, false);
						setProgress(progressDialog);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String user = prefs.getString("currentUser", null);
						if (user == null)
							user = "";
						SharedPreferences.Editor edit = prefs.edit();
						// A null user maps to an empty suffix, so the key is then plain SyncDate;
						// zeroing it makes populate show the not-yet-completed message.
						edit.putLong("SyncDate" + user, 0);
						SDKHelper.commit(edit);

						DeleteDownloadsAsyncTask deleteDownloadsAsyncTask = new DeleteDownloadsAsyncTask(SyncStatsActivity.this);
						deleteDownloadsAsyncTask.execute();
					}
				}).negativeText(R.string.dialog_no).show();
			}
		});

		// Binding runs through the application context to match the unbind in onDestroy; the
		// connection arrives later, so the populate call below still sees m_service as null and
		// shows Calculating....
		getApplicationContext().bindService(new Intent(getApplicationContext(), SyncService.class), this, Context.BIND_AUTO_CREATE);
		populate();

		if (getIntent() != null) {
			boolean startSync = getIntent().getBooleanExtra("startSync", false);
			if (startSync) {
				// performClick goes through the same confirmation dialog as a tap, so the sync
				// still needs the user's yes; the extra is removed first so this intent no longer
				// carries the request.
				getIntent().removeExtra("startSync");
				m_forceOnButton.performClick();
			}
		}


	}

	@Override
	public void downloadsChanged() {
		// Posting to the UI thread lets this callback arrive from any thread; onServiceConnected
		// also calls it directly so the screen refreshes once the binder exists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populate();
				calculateButtons();
			}
		});
	}

	/**
	 * Shows the force and delete buttons when no binder is bound or the service is idle, and only
	 * the stop button while it runs; afterwards the force button is hidden again if both
	 * autoupload and synchronize are off.
	 */
	public void calculateButtons() {
		if (m_service != null && m_service.isRunning()) {
			m_forceOnButton.setVisibility(View.GONE);
			m_forceOffButton.setVisibility(View.VISIBLE);
			m_deleteDownloads.setVisibility(View.GONE);
		} else {
			m_forceOnButton.setVisibility(View.VISIBLE);
			m_forceOffButton.setVisibility(View.GONE);
			m_deleteDownloads.setVisibility(View.VISIBLE);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean au = prefs.getBoolean("autoupload", false);
		// Unset, "synchronize" counts as on, as it does for the sync service.
		boolean ad = prefs.getBoolean("synchronize", true);

		if (!au && !ad) {
			m_forceOnButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaching the listener before unbinding stops the binder from calling back into a
		// destroyed activity.
		if (m_service != null) {
			m_service.removeDownloadServiceListener();
		}
		getApplicationContext().unbindService(this);
		super.onDestroy();
	}

	// ------------ ServiceConnection

	@Override
	public void onServiceDisconnected(ComponentName name) {
		SmugMug.log("onServiceConnected");
		m_service = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		SmugMug.log("onServiceConnected - " + service);
		// The cast requires the service's onBind to return a SyncServiceBinder.
		m_service = (SyncServiceBinder) service;
		// Any listener left by an earlier activity is removed before this one is registered;
		// downloadsChanged then draws stats and buttons with the live binder.
		m_service.removeDownloadServiceListener();
		m_service.setDownloadServiceListener(this);

		downloadsChanged();
	}

	/**
	 * If the storage directory doesn't exist, every stats view is left untouched; an album count
	 * of -1, the default before any sync, hides the detail rows and label. Status text comes from
	 * the binder and falls back to Calculating... when unbound or when the binder has no status.
	 */
	public void populate() {
		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(2);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String user = prefs.getString("currentUser", null);
		if (user == null)
			user = "";

		// Each key is the stat name followed by the user name, e.g. SyncAlbums for user u1 is read
		// from SyncAlbumsu1.
		long lastSync = prefs.getLong("SyncDate" + user, 0);
		int albumCount = prefs.getInt("SyncAlbums" + user, -1);
		int thumbCount = prefs.getInt("SyncThumbnails" + user, 0);
		int printCount = prefs.getInt("SyncPrints" + user, 0);
		long thumbSize = prefs.getLong("SyncThumbSize" + user, 0);
		long printSize = prefs.getLong("SyncPrintSize" + user, 0);
		String location = SDKHelper.getDataDirectoryProperty(this);
		File directories = new File(location + SDKHelper.getStorageLocation(this));
		if (directories.exists()) {
			StatFs stat = new StatFs(directories.getPath());
			// Total capacity of the filesystem holding the directory; the long cast comes before
			// the multiply so the int product can't overflow, e.g. 4096-byte blocks times
			// 3,000,000 blocks is 12,288,000,000 bytes, shown as 11718MB.
			long space = (long) stat.getBlockSize() * stat.getBlockCount();

			TextView syncDate = (TextView) findViewById(R.id.syncdate);
			if (lastSync != 0) {
				syncDate.setText(m_formatter.format(lastSync));
			} else {
				syncDate.setText(R.string.error_notyetcompleted);
			}

			TextView albums = (TextView) findViewById(R.id.galleries);
			if (albumCount != -1) {
				albums.setText("" + albumCount);
				TextView thumbnails = (TextView) findViewById(R.id.thumbnails);
				thumbnails.setText("" + thumbCount + " (" + (thumbSize / MB) + "MB)");
				TextView photos = (TextView) findViewById(R.id.photos);
				photos.setText("" + printCount + " (" + (printSize / MB) + "MB)");
				TextView usage = (TextView) findViewById(R.id.usage);
				// The sum is divided once, so the total can exceed the two rounded parts, e.g.
				// 1.5MB of thumbnails and 1.5MB of photos show as 1MB each but 3MB together.
				usage.setText((thumbSize + printSize) / MB + "MB out of " + space / MB + "MB");
				(findViewById(R.id.galleriesRow)).setVisibility(View.VISIBLE);
				(findViewById(R.id.thumbnailRow)).setVisibility(View.VISIBLE);
				(findViewById(R.id.photoRow)).setVisibility(View.VISIBLE);
				(findViewById(R.id.usageRow)).setVisibility(View.VISIBLE);

				(findViewById(R.id.statsLabel)).setVisibility(View.VISIBLE);

			} else {
				(findViewById(R.id.galleriesRow)).setVisibility(View.GONE);
				(findViewById(R.id.thumbnailRow)).setVisibility(View.GONE);
				(findViewById(R.id.photoRow)).setVisibility(View.GONE);
				(findViewById(R.id.usageRow)).setVisibility(View.GONE);

				(findViewById(R.id.statsLabel)).setVisibility(View.GONE);
			}
		}
		TextView status = (TextView) findViewById(R.id.status);
		if (m_service != null) {
			String s = m_service.getLastStatus();
			if (s != null) {
				status.setText(s);
			} else {
				status.setText("Calculating...");
			}
		} else {
			status.setText("Calculating...");
		}
	}

	@Override
	public void stopProgress() {
		// Any exception from dismiss is printed and ignored, and the field is cleared either way
		// so a second call does nothing.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the progress dialog from outliving the visible activity.
		stopProgress();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home/up simply finishes this screen instead of navigating to a parent activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
