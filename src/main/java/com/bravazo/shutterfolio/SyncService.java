/*
 * Keeps a local copy of the account's albums up to date and sends new camera files and queued
 * uploads to the account, doing the work on background timer threads while the service is alive.
 * Work starts from intent flags in onStart, from power broadcasts registered by start, from the
 * daily alarm set by schedule, and from file observers. Each of these ends in a TimerTask
 * (StartSync, InstantUpload, UploadSync or SearchDelete), which calls sync, autoUpload, upload or
 * searchDelete. Those tasks share the timer fields, the wake and Wi-Fi lock fields, the cancel
 * flags, the m_uploads queue and m_lastMessage; clients bound through MyServiceBinder read the
 * status after downloadsChanged fires. Sync counts and the last sync time are kept in shared
 * preferences under per-user keys, while uploaded-file keys, failure tiers and failed manual
 * uploads are kept in private files.
 */
package com.bravazo.shutterfolio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugCategory;
import com.bravazo.shutterfolio.data.SmugHighlight;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.operations.SmugUploadOperations;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate restores failed manual uploads and calls start. Every later onStart also calls start,
 * so start has to tolerate repeated calls: receivers are registered once behind m_started, while
 * file observers are rebuilt on every call.
 */
public class SyncService extends Service {
	/**
	 * Each SYNC_* value is a preference-key prefix, and the value of the "currentUser" preference
	 * is appended to it. For example, with no stored user the last sync time is read from and
	 * written to "SyncDate" alone.
	 */
	public static final String		SYNC_DATE					= "SyncDate";
	public static final String		SYNC_ALBUMS					= "SyncAlbums";
	public static final String		SYNC_THUMBNAILS				= "SyncThumbnails";
	public static final String		SYNC_PRINTS					= "SyncPrints";
	public static final String		SYNC_THUMBSIZE				= "SyncThumbSize";
	public static final String		SYNC_PRINTSIZE				= "SyncPrintSize";
	/**
	 * These two values are notification ids. UPLOADING is used for the foreground progress
	 * notification and FINISHED for the final result. updateUploadNotification cancels FINISHED
	 * before it posts progress, so a new run removes the previous result.
	 */
	private static final int		UPLOADING					= 654;
	private static final int		FINISHED					= 655;

	/**
	 * Holds the last failure seen by sync, upload or InstantUpload. sync logs it and sets it back
	 * to null when its next run starts. It is static, so every instance of the service in the
	 * process sees the same value.
	 */
	public static Throwable			m_exception					= null;
	public static StringBuilder		m_logBuilder				= new StringBuilder();
	
	private NotificationManager		m_notificationManager;
	/**
	 * Set to true at the end of every start call. It is read only by the branch that schedules
	 * search-cache deletion, so that deletion is scheduled at most once per service instance.
	 */
	private boolean					m_active					= false;
	/**
	 * Guards the one-time setup in start: the alarm, the power receivers and the initial battery
	 * check. onDestroy clears it.
	 */
	private boolean					m_started					= false;
	/**
	 * Set by shutdown and onDestroy. sync, delete and count poll it through isCancelled between
	 * steps. resetCancel clears it at the start of each sync and each instant upload.
	 */
	private boolean					m_cancel					= false;
	private BroadcastReceiver		m_powerOnReceiver			= null;
	private BroadcastReceiver		m_powerOffReceiver			= null;
	/**
	 * Holds the pending or running StartSync. isRunning reports whether it is set. sync nulls it
	 * when it completes and on several of its early exits, and shutdown and onDestroy cancel it.
	 */
	private StartSync				m_startTimer				= null;
	private SearchDelete			m_searchTimer				= null;
	/**
	 * These hold the locks taken by powerOn and sync. cleanupLocks releases and nulls them; the
	 * manual upload path keeps its own locks in local variables instead.
	 */
	private WifiManager.WifiLock	m_wifiLock					= null;
	private PowerManager.WakeLock	m_wakeLock					= null;
	/**
	 * The status text shown to clients through getLastStatus. Each change is followed by
	 * downloadsChanged so that a bound listener learns of it.
	 */
	private String					m_lastMessage				= "Connect power to start auto download and upload";

	/**
	 * Holds one observer per watched directory, so start and onDestroy can stop all of them. It is
	 * null whenever instant upload is off.
	 */
	private List<FileObserver>		m_fileObservers				= null;
	/**
	 * The manual upload queue. It is null until an intent brings uploads or onCreate restores
	 * persisted failures. upload walks it by index and replaces it with the failures when it
	 * finishes. Code that edits it synchronizes on the list object itself.
	 */
	private List<UploadData>		m_uploads					= null;
	/**
	 * Listeners keyed by UploadData.m_url, so a second setListener for the same URL replaces the
	 * first. On finish, cancel and destroy the map is swapped for a new empty one rather than
	 * cleared.
	 */
	private Map<String, UploadListener> m_uploadListeners		= new HashMap<String,UploadListener>();
	private MyServiceBinder			m_serviceBinder				= new MyServiceBinder();
	private UploadServiceListener	m_uploadServiceListener		= null;
	private DownloadServiceListener	m_downloadServiceListener	= null;
	/**
	 * Non-null while an UploadSync is scheduled or running. checkUploadData schedules a new task
	 * only when this is null, so uploads that arrive during a run are appended to m_uploads, and
	 * the running loop reaches them because it reads the list size on every pass.
	 */
	private UploadSync				m_uploadTask				= null;
	/**
	 * Set by the binder's cancel() and by onDestroy, and cleared at the top of every
	 * checkUploadData call. upload checks it once before signing in and then before each queued
	 * entry.
	 */
	private boolean					m_cancelUploads				= false;
	/**
	 * Caches the result of SmugAlbumOperations.findFolder for each distinct UploadData.m_album
	 * value, so each lookup runs once per process.
	 */
	private static Map<String,String> m_folderMap				= new HashMap<String,String>();

	/**
	 * Replaces any existing alarm with an inexact repeating RTC_WAKEUP alarm that starts this
	 * service with the "schedule" extra. In onStart that extra leads to a battery check and, if
	 * the device is plugged in, to powerOn. FLAG_CANCEL_CURRENT together with alarm.cancel leaves
	 * only one such alarm registered.
	 */
	public static void schedule(Context context) {
		SmugMug.log("Scheduling syncservice");
		Intent intent = new Intent();
		intent.setClass(context, SyncService.class);
		intent.putExtra("schedule", true);
		PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and still fits in an int.
		int DAY = 1000 * 60 * 60 * 24;
		alarm.cancel(pintent);
		SmugMug.log("Scheduling syncservice - canceled pending, next run at: " + System.currentTimeMillis() + DAY);
		// The first firing comes 2 * 60 * 1000 = 120,000 ms from now, and later firings come about
		// a day apart. The inexact mode lets the system batch them.
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * 60 * 1000), DAY, pintent);
	}
	
	/**
	 * A run stops either on the service flag or when the system property "piccancel" is present.
	 * The property is process-wide, so any code in the process can set it without holding a
	 * reference to the service.
	 */
	public boolean isCancelled() {
		return m_cancel || System.getProperty("piccancel") != null;
	}
	
	/**
	 * Clears both cancel sources. It is called at the start of sync and InstantUpload, so a cancel
	 * left over from an earlier run does not stop the next one.
	 */
	public void resetCancel() {
		m_cancel = false;
		System.getProperties().remove("piccancel");
	}
	
	
	/**
	 * This is the only way status changes are pushed out. With no listener attached, the new text
	 * can still be read through getLastStatus.
	 */
	public void downloadsChanged() {
		if (m_downloadServiceListener != null) {
			m_downloadServiceListener.downloadsChanged();
		}
	}
	
	/**
	 * Rewrites "download and upload" to "download" when Constants.AMAZON is set or auto upload is
	 * off. For example, with autoupload false, "Auto download and upload complete" becomes "Auto
	 * download complete". Text that lacks the phrase is returned unchanged.
	 */
	public static String correctMessage(boolean autoupload, String base) {
		if (Constants.AMAZON || !autoupload) {
			base = base.replace("download and upload", "download");
		}
		return base;
	}
	
	public static void log(String msg) {
		SmugMug.log(msg);
	}

	public static void log(String msg, Throwable t) {
		SmugMug.log(msg, t);
	}

	/**
	 * Looks up the foreground methods by reflection once; when they are missing, both are null and
	 * the compat methods take their fallback paths. Failed manual uploads saved by an earlier run
	 * are put back into m_uploads, so getUploadData shows them again. They are not sent again
	 * until a new intent schedules UploadSync.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SelectAlbumActivity.checkLogging(this);
		m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			SmugMug.log("", e);
			mStartForeground = mStopForeground = null;
		}
		
		// readManualUploadFailures never returns null in the shown code; an empty result leaves
		// m_uploads null.
		List<UploadData> failed = readManualUploadFailures(this);
		if (failed != null && failed.size() > 0) {
			m_uploads = failed;
		}
		
		start();
	}
	
	/**
	 * Every intent first goes through checkUploadData, so an UploadData extra can come with any
	 * flag. After that, at most one flag is acted on, in the order listed. Every path except
	 * instantupload ends by calling start.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SmugMug.log("service started:" + intent);
		if (intent != null) {
			checkUploadData(intent);
		}

		if (intent != null && intent.getBooleanExtra("poweron", false)) {
			powerOn();
		}
		else if (intent != null && intent.getBooleanExtra("poweroff", false)) {
			powerOff();
		}
		else if (intent != null && intent.getBooleanExtra("wifioff", false)) {
			wifiOff();
		}
		else if (intent != null && intent.getBooleanExtra("forceon", false)) {
			powerOn(true);
		}
		else if (intent != null && intent.getBooleanExtra("forceoff", false)) {
			powerOff();
		}
		else if (intent != null && intent.getBooleanExtra("instantupload", false)) {
			SmugMug.log("SyncService...  onStart... scheduling instant upload");
			// Each observer event starts the service and schedules its own task 8000 ms later.
			// Because autoUpload is synchronized, bursts of events produce runs one after another,
			// and a later run finds earlier files already stored in the U1 record.
			new Timer().schedule(new InstantUpload(), 8000);
			return;
		}
		else if (intent != null && intent.getBooleanExtra("schedule", false)) {
			// Registering a null receiver for ACTION_BATTERY_CHANGED just returns the sticky
			// battery intent. EXTRA_PLUGGED above 0 means some power source is attached, and in
			// that case the alarm is treated like a fresh power connection.
			Intent newIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (newIntent != null) {
				SyncService.log("SyncService - got a battery changed event...");
				
				int plugged = newIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0) {
					SyncService.log("SyncService - emulating a power on... " + plugged);
					powerOn();
				}
			}
		}
		
		start();
		
	}

	/**
	 * Watches one directory for CLOSE_WRITE and MOVED_TO, then recurses into each subdirectory,
	 * adding one observer per directory to files. The tree is taken as it stands at call time, and
	 * start rebuilds it on every call.
	 */
	private void createFileObservers(List<FileObserver> files, String path) {
		// hidden directories are not watched
		if (path == null || path.indexOf("/.") > -1) {
			return;
		}
		SmugMug.log("registering FileObserver on: " + path);
		// The path passed to onEvent is the name relative to the watched directory.
		FileObserver fo = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, String path) {
				SmugMug.log("SyncService...  FileObserver... " + event + " " + path);
				if (event == MOVED_TO || event == CLOSE_WRITE) {
					if (path != null) {
						// Names are matched by substring on the lowercased name, so "VID_01.MP4"
						// matches ".mp4", and so does any name that contains "video". A match
						// starts the service with the instantupload flag instead of uploading
						// here.
						if (path.equals(".probe")) {
							return;
						}
						path = path.toLowerCase();
						if (path.contains(".jpg") || path.contains(".mp4") || path.contains(".3gp") || path.contains(".m4v") || path.contains("video")) {
							Intent intent = new Intent();
							intent.setClass(SyncService.this, SyncService.class);
							intent.putExtra("instantupload", true);
							startService(intent);
						}
					}
				}
			}
		};
		fo.startWatching();
		files.add(fo);

		// For a path that does not exist the observer is still registered above, but nothing is
		// descended into.
		File dir = new File(path);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File file : children) {
					if (file != null && file.isDirectory()) {
						createFileObservers(files, file.getAbsolutePath());
					}
				}
				return;
			}
		}

	}
	
	/**
	 * Decides whether instant-upload file observers exist, then performs the one-time setup the
	 * first time the service is allowed to run. If it is not allowed, search-cache deletion is
	 * scheduled instead.
	 */
	public void start() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The service is allowed when synchronize (default true) or autoupload is on. For example,
		// with both off, no receivers are registered and the search cache is deleted 30 s later.
		final boolean allowed = preferences.getBoolean("synchronize", true) || preferences.getBoolean("autoupload", false);

		log("SyncService...  onStart... isStarted? " + m_started + " allowed? " + allowed);
		
		// Observers exist only when both autoupload and autouploadInstantly are set. Any earlier
		// set is stopped first, so repeated start calls do not stack watchers on the same
		// directories.
		if (preferences.getBoolean("autoupload", false) && preferences.getBoolean("autouploadInstantly", false)) {
			if (m_fileObservers != null) {
				for (FileObserver observer : m_fileObservers) {
					observer.stopWatching();
				}
				m_fileObservers = null;
			}
			// The default root, external storage plus "/DCIM", is the same one autoUpload scans,
			// so instant events and scheduled scans cover the same tree.
			File dir = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
			m_fileObservers = new ArrayList<FileObserver>();
			createFileObservers(m_fileObservers, dir.getAbsolutePath());
		}
		else {
			if (m_fileObservers != null) {
				for (FileObserver observer : m_fileObservers) {
					observer.stopWatching();
				}
				m_fileObservers = null;
			}
		}

		if (!m_started && allowed) {
			m_started = true;

			// Values of 4 and up add the daily alarm; getDownloadFrequency subtracts 4 to get the
			// interval. For example, 6 gives interval choice 2 plus the alarm.
			if (preferences.getInt("downloadFrequency", 0) >= 4) {
				schedule(this);
			}

			// On this platform level both plug and unplug are read from the battery broadcast.
			// That broadcast repeats on battery changes, so powerOn may be called many times while
			// the device is plugged in, and each call replaces the pending start timer.
			if (SDKHelper.VERSION == Build.VERSION_CODES.CUPCAKE) {
				m_powerOnReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent != null) {
							int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
							if (plugged > 0) {
								SyncService.log("SyncService - receiving a power on... " + plugged);
								powerOn();
							}
							else {
								SyncService.log("SyncService - receiving a power off... " + plugged);
								powerOff();
							}
						}
					}

				};

				registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			else {
				// On later platform levels, separate connect and disconnect broadcasts drive
				// powerOn and powerOff, and both receivers are kept so onDestroy can unregister
				// them.
				m_powerOnReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						powerOn();
					}

				};

				registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

				m_powerOffReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						powerOff();
					}

				};
				registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

				SyncService.log("SyncService...  Power On and Off receivers registered");
			}


			// Reads the sticky battery state right after registering, so a device that is already
			// plugged in when the service starts gets a powerOn without waiting for a connect
			// broadcast.
			Intent newIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (newIntent != null) {
				SyncService.log("SyncService - got a battery changed event...");
				
				int plugged = newIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0) {
					SyncService.log("SyncService - emulating a power on... " + plugged);
					powerOn();
				}
			}
		}
		else if (!m_active && !allowed) {
			if (m_searchTimer != null) {
				m_searchTimer.cancel();
				m_searchTimer = null;
			}
			// Any earlier deletion task is cancelled before a new one is scheduled, so only one is
			// pending. The Timer runs searchDelete on its own thread after 30,000 ms.
			m_searchTimer = new SearchDelete();
			SmugMug.log("service started...  deleting search cache...");
			new Timer().schedule(m_searchTimer, 30000);
		}
		m_active = true;
	}

	/**
	 * Returns the minimum gap between download runs in milliseconds: the base interval from
	 * Constants.getFrequency, plus a back-off unless the run is forced or autoupload is on. A
	 * missing "lastUsed" defaults to now, which gives no back-off.
	 */
	public long getDownloadFrequency(SharedPreferences preferences, boolean force) {
		// The fallback here is 2, while start reads the same key with fallback 0, so an unset
		// preference means interval choice 2 here and no alarm in start.
		int choice = preferences.getInt("downloadFrequency", 2);
		if (choice >= 4) {
			choice = choice - 4;
		}
		SmugMug.log("power connected...  download frequency is set to " + Constants.getFrequency(choice) + "ms");

		long frequency = Constants.getFrequency(choice);

		// back off the more days have passed since the app was last used
		long currentTime = System.currentTimeMillis();
		if (!force && !preferences.getBoolean("autoupload", false)) {
			long lastUsed = preferences.getLong("lastUsed", System.currentTimeMillis());
			// 60L * 1000 * 1440 = 86,400,000 ms, which is one day, so each test compares whole
			// days. The tests run from the largest threshold down, and only the first match adds.
			// For example, if the app was last used 30 days ago, the 60- and 45-day tests fail,
			// the 28-day test passes, and 16 days are added.
			if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 60l)) {
				frequency += 60l * 1000l * 1440l * 400l;
			}
			else if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 45l)) {
				frequency += 60l * 1000l * 1440l * 24l;
			}
			else if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 28l)) {
				frequency += 60l * 1000l * 1440l * 16l;
			}
			else if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 21l)) {
				frequency += 60l * 1000l * 1440l * 8l;
			}
			else if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 14l)) {
				frequency += 60l * 1000l * 1440l * 4l;
			}
			else if ((currentTime - lastUsed) > (60l * 1000l * 1440l * 7l)) {
				frequency += 60l * 1000l * 1440l * 2l;
			}
		}
		return frequency;
	}

	public void powerOn() {
		powerOn(false);
	}

	/**
	 * Schedules a sync unless the Wi-Fi preference or the time-since-last-sync check says no.
	 * force skips both checks and shortens the delay.
	 */
	public void powerOn(boolean force) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The Wi-Fi check applies only when not forced and the "wifi" preference (default true) is
		// on. No active network counts as not Wi-Fi.
		if (!force && preferences.getBoolean("wifi", true)) {
			ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = mgr.getActiveNetworkInfo();
			if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI) {
				log("SyncService - network type is not wifi...  skipping power on... ");
				m_lastMessage = "Auto download and upload didn't start since connection is not WIFI";
				downloadsChanged();
				return;
			}
		}

		// Releases locks left from an earlier call before new ones are taken below, because the
		// fields are overwritten there.
		cleanupLocks();

		String currentUser = preferences.getString("currentUser", null);
		if (currentUser == null) {
			currentUser = "";
		}

		log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + force);

		long now = new Date().getTime();
		// With no recorded sync, lastSync is 0, so the elapsed time is huge and the check below
		// never skips.
		long lastSync = preferences.getLong(SYNC_DATE + currentUser, 0);
		log("power connected...  checking last sync..." + (((now - lastSync) / 1000)) + " seconds have passed");

		// Cancelling the old task stops it only if it has not started yet; a sync already running
		// keeps going.
		if (m_startTimer != null) {
			log("power connected...  m_startTimer != null, so cancelling it...");
			m_startTimer.cancel();
			m_startTimer = null;
		}
		
		long frequency = getDownloadFrequency(preferences, force);
		SmugMug.log("power connected...  download frequency is set to " + frequency + "ms");
		
		// With autoupload on, this check is skipped, so every qualifying power connection
		// schedules a run, and sync applies the same check later to the download half only. For
		// example, with a one-day interval, a sync three hours ago and no force, the run is
		// skipped here.
		if (!force && (now - lastSync) <= frequency && !preferences.getBoolean("autoupload", false)) {
			m_lastMessage = "Auto download and upload skipped. Not enough time has passed since last download.";
			downloadsChanged();
			return;
		}
		
		// The partial wake lock keeps the CPU running through the 50 s wait and the sync itself.
		// cleanupLocks releases it at the end of sync or on shutdown.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShutterFolioWakeLock");
			if (!m_wakeLock.isHeld()) {
				m_wakeLock.acquire();
				log("acquired wake lock");
			}
			// A Wi-Fi lock is taken only when Wi-Fi was required and is the active network. A
			// forced start proceeds on any connection without one.
			boolean useWifi = !force && preferences.getBoolean("wifi", true);
			if (useWifi && (m_wifiLock == null || !m_wifiLock.isHeld())) {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netinfo = mgr.getActiveNetworkInfo();
				if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					try {
						WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						m_wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ShutterFolioWifiLock");
						if (!m_wifiLock.isHeld()) {
							m_wifiLock.acquire();
							log("acquired wifi lock");
						}
					} catch (Throwable t) {
						log("unable to get wifi lock");
					}
				}
			}
		} catch (Throwable t) {
			log("unable to get wake lock");
		}
		
		m_startTimer = new StartSync(force);
		log("power connected...  scheduling sync...");
		// The delay is 50,000 ms for a power connection and 1,000 ms for a forced start.
		long time = 50000;
		if (force) {
			time = 1000;
			m_lastMessage = "Starting auto download and upload...";
			downloadsChanged();
		}
		else {
			m_lastMessage = "AC power connected.  Auto download and upload will start soon...";
			downloadsChanged();
		}
		// Each scheduling creates a new Timer, so StartSync runs sync on that timer's own thread,
		// not on the main thread.
		Timer t = new Timer();
		t.schedule(m_startTimer, time);
	}

	/**
	 * Used both for unplugging and for the forceoff intent, which is why the message mentions user
	 * action.
	 */
	public void powerOff() {
		log("SyncService - power disconnected...  stop any scheduled or running sync...");
		shutdown("Auto download and upload stopped due to power disconnect or user action.");
	}

	public void wifiOff() {
		log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
		shutdown("Auto download and upload stopped due to loss of WIFI connection.");
	}

	/**
	 * Cancelling the TimerTask prevents only a sync that has not started. A sync already running
	 * notices m_cancel through isCancelled at its next check. The flag and status are changed only
	 * when a start timer existed, while the search timer and locks are handled either way.
	 */
	private void shutdown(String status) {
		if (m_startTimer != null) {
			m_startTimer.cancel();
			m_startTimer = null;

			m_cancel = true;
			m_lastMessage = status;
			downloadsChanged();
		}
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
		cleanupLocks();
	}

	@Override
	public void onDestroy() {
		SmugMug.log("SyncService...  onDestroy... ");
		// Both cancel flags are set first, so any timer thread still inside sync, delete, count or
		// upload leaves at its next check.
		m_cancel = true;
		m_cancelUploads = true;
		m_started = false;
		if (m_fileObservers != null) {
			for (FileObserver observer : m_fileObservers) {
				observer.stopWatching();
			}
			m_fileObservers = null;
		}
		if (m_powerOnReceiver != null) {
			// Unregisters only receivers that start actually registered, since the fields stay
			// null otherwise.
			unregisterReceiver(m_powerOnReceiver);
			m_powerOnReceiver = null;
		}
		if (m_powerOffReceiver != null) {
			unregisterReceiver(m_powerOffReceiver);
			m_powerOffReceiver = null;
		}
		if (m_startTimer != null) {
			m_startTimer.cancel();
			m_startTimer = null;
			m_lastMessage = "Auto download and upload stopped due to Android OS";
			downloadsChanged();
		}
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
		if (m_uploadTask != null) {
			m_uploadTask.cancel();
			m_uploadTask = null;
		}
		m_uploads = null;
		m_uploadListeners = new HashMap<String,UploadListener>();
		// After this, onBind returns null for any later bind on this instance.
		m_serviceBinder = null;
		m_uploadServiceListener = null;
		m_downloadServiceListener = null;
		
		// Drops the upload progress notification and foreground state in case the service is
		// destroyed in the middle of an upload.
		stopForegroundCompat(UPLOADING);
		
		cleanupLocks();

		super.onDestroy();
	}

	/**
	 * Releases and nulls both lock fields. When both fields are already null, a call does nothing,
	 * which is why powerOn, shutdown, sync and onDestroy can all call it freely.
	 */
	public void cleanupLocks() {
		try {
			if (m_wakeLock != null) {
				m_wakeLock.release();
				m_wakeLock = null;
			}
			if (m_wifiLock != null) {
				m_wifiLock.release();
				m_wifiLock = null;
			}
		} catch (Throwable t) {
			log("unable to release wifi lock");
		}
	}

	/**
	 * Clients get the inner binder, whose methods read and write the service fields directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		SyncService.log("SyncService - onBind");
		return m_serviceBinder;
	}

	/**
	 * The client-facing control surface. It reads the queue and status, attaches listeners and
	 * cancels uploads, always acting on the outer service's fields.
	 */
	public class MyServiceBinder extends Binder implements SyncServiceBinder {
		/**
		 * Returns a copy, so the caller can iterate while the upload thread changes the queue. It
		 * returns an empty list when nothing has been queued.
		 */
		public List<UploadData> getUploadData() {
			List<UploadData> uploads = m_uploads;
			if (uploads == null) {
				uploads = new ArrayList<UploadData>();
			}
			else {
				uploads = new ArrayList<UploadData>(uploads);
			}
			return uploads;
		}
		
		/**
		 * The key is the upload's m_url, which is also how upload looks up the listener before and
		 * after each attempt.
		 */
		public void setListener(UploadData upload, UploadListener listener)  {
			m_uploadListeners.put(upload.m_url, listener);
		}
		
		/**
		 * STATE_STOP makes upload() skip this entry if it has not started yet.
		 */
		public void cancel(UploadData upload) {
			synchronized (upload) {
				upload.m_status = UploadData.STATE_STOP;
			}
			synchronized (m_uploads) {
				m_uploads.remove(upload);
			}
			if (m_uploadServiceListener != null) {
				m_uploadServiceListener.uploadsChanged();
			}
		}
		
		public void setUploadServiceListener(UploadServiceListener listener) {
			m_uploadServiceListener = listener;
		}
		
		/**
		 * STATE_COMPLETE marks finished uploads. Everything else is kept as failed, and upload()
		 * stops at its next cancel check.
		 */
		public void cancel() {
			// The flag is raised before the queue is rebuilt, so the upload loop stops at its next
			// check between entries.
			m_cancelUploads = true;
			synchronized (m_uploads) {
				ArrayList<UploadData> newUploads = new ArrayList<UploadData>();
				for (UploadData upload : m_uploads) {
					// uploads that are already done are dropped, the rest are marked failed
					if (upload.m_status != UploadData.STATE_COMPLETE) {
						upload.m_status = UploadData.STATE_FAILED;
						newUploads.add(upload);
					}
				}
				m_uploads = newUploads;
			}
			
			if (m_uploadServiceListener != null) {
				m_uploadServiceListener.uploadsChanged();
			}
		}
		
		/**
		 * Detaches UI listeners without touching the queue or the download listener.
		 */
		public void clear() {
			m_uploadServiceListener = null;
			m_uploadListeners = new HashMap<String,UploadListener>();
		}
		
		public void setDownloadServiceListener(DownloadServiceListener listener) {
			m_downloadServiceListener = listener;
		}
		
		public void removeDownloadServiceListener() {
			m_downloadServiceListener = null;
		}
		
		/**
		 * True from the moment powerOn schedules StartSync until sync clears the field or shutdown
		 * cancels it.
		 */
		public boolean isRunning() {
			return m_startTimer != null;
		}
		
		/**
		 * Starts as the prompt to connect power and is then overwritten by each stage of powerOn,
		 * sync and autoUpload.
		 */
		public String getLastStatus() {
			return m_lastMessage;
		}
	}

	/**
	 * Removes every entry in the storage directory whose name starts with ".SEARCH". It uses the
	 * recursive delete, which stops early once the run is cancelled.
	 */
	public void searchDelete() {
		String dataDir = SDKHelper.getDataDirectoryProperty(this);
		File ad = null;
		try {
			ad = new File(dataDir + SDKHelper.getStorageLocation(this));
			if (ad != null) {
				File[] albums = ad.listFiles();
				if (albums != null) {
					for (File album : albums) {
						if (album.getName().startsWith(".SEARCH")) {
							SmugMug.log("Delete search cache: " + album);
							delete(album);
						}
					}
				}
			}
		} catch (Throwable t) {
			SmugMug.log("UserException while deleting search cache", t);
		}
	}

	/**
	 * Runs one full pass: it resets cancel, takes locks, loads accounts, runs autoUpload,
	 * refreshes albums, then prunes and downloads each included album within a free-space budget.
	 * Finally it clears contact caches and records the counts and sync time. Between steps it
	 * checks isCancelled and returns with a status message when cancelled.
	 */
	public void sync(boolean force) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String currentUser = preferences.getString("currentUser", null);
		if (currentUser == null) {
			currentUser = "";
		}
		boolean au = preferences.getBoolean("autoupload", false);

		// Every return inside this try, including the cancel exits, passes through the finally
		// that releases the locks.
		try {
			resetCancel();
			log("SyncService - running");

			m_lastMessage = correctMessage(au, "Auto download and upload in progress...");
			downloadsChanged();

			// Locks are taken again here because StartSync may run after shutdown released them,
			// or because a forced start never took a Wi-Fi lock.
			if (m_wakeLock == null || !m_wakeLock.isHeld()) {
				try {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShutterFolioWakeLock");
					if (!m_wakeLock.isHeld()) {
						m_wakeLock.acquire();
						log("acquired wake lock");
					}
				} catch (Throwable t) {
					log("unable to get wake lock");
				}
			}

			if (m_wifiLock == null || !m_wifiLock.isHeld()) {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netinfo = mgr.getActiveNetworkInfo();
				if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					try {
						WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						m_wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ShutterFolioWifiLock");
						if (!m_wifiLock.isHeld()) {
							m_wifiLock.acquire();
							log("acquired wifi lock");
						}
					} catch (Throwable t) {
						log("unable to get wifi lock");
					}
				}
			}

			// Reports the failure from the previous run once and then clears it, so each failure
			// is logged a single time.
			if (m_exception != null) {
				SmugMug.log("SyncService - Died on last run due to: " + m_exception, m_exception);
				m_exception = null;
			}

			List<Account> accounts = null;
			try {
				// If reading the account file fails, the run ends with a failure status and
				// m_exception holds the cause.
				FileInputStream in = SDKHelper.openFileInput(this, AccountFile.FILENAME);
				accounts = AccountFile.read(in);
			} catch (Throwable t) {
				log("Error opening account file '" + AccountFile.FILENAME + "'");
				SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
				m_exception = t;
				m_startTimer = null;
				m_lastMessage = correctMessage(au, "Auto download and upload failed.  Unable to open account file.");
				downloadsChanged();
				return;
			}
			
			if (isCancelled()) {
				log("m_cancel is true, so exiting");
				m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
				downloadsChanged();
				return;
			}

			if (accounts.size() == 0) {
				log("no accounts, so exiting");
				m_startTimer = null;
				m_lastMessage = correctMessage(au, "Auto download and upload stopped due to no account being defined.");
				downloadsChanged();
				return;
			}

			// Only the first account is synced.
			SmugMug smugMug = SmugMug.getInstance(this, accounts.get(0));
			SmugAlbum[] albums = null;

			if (isCancelled()) {
				log("m_cancel is true, so exiting");
				m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
				downloadsChanged();
				return;
			}

			try {
				// The album list is fetched before autoUpload so the upload target can be chosen,
				// then fetched again afterwards with a different third argument, so the download
				// pass sees the albums as they are after the uploads.
				albums = smugMug.getAlbums(this, 0, false, false, true);
				autoUpload(smugMug, albums, false);
				if (isCancelled()) {
					m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
					downloadsChanged();
					return;
				}
				albums = smugMug.getAlbums(this, 0, true, false, true);
			} catch (Throwable t) {
				t.printStackTrace();
				m_exception = t;
				m_startTimer = null;
				m_lastMessage = correctMessage(au, "Auto download and upload failed.  Unable to refresh albums.");
				downloadsChanged();
				return;
			}

			// With synchronize off, only the upload half runs, and the sync date is not updated.
			if (!preferences.getBoolean("synchronize", true)) {
				m_startTimer = null;
				m_lastMessage = correctMessage(au, "Auto upload complete");
				downloadsChanged();
				return;
			}

			// This is read before the final commit, so each album's LastUpdated is compared with
			// the previous run's time.
			long lastSync = preferences.getLong(SYNC_DATE + currentUser, 0);
			long frequency = getDownloadFrequency(preferences, force);
			// This is the same interval test as in powerOn, repeated here because with autoupload
			// on powerOn does not apply it.
			if (!force && (new Date().getTime() - lastSync) < frequency) {
				SmugMug.log("Skipping download part of sync because last sync is less than frequency : " + frequency);
				m_startTimer = null;
				m_lastMessage = correctMessage(au, "Auto upload complete");
				downloadsChanged();
				return;
			}

			// The larger screen side is used as the target size. For example, a 1080x1920 display
			// gives 1920, which getURLForType uses to choose image URLs.
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dis);
			int maxDimension = dis.widthPixels;
			if (dis.heightPixels > maxDimension) {
				maxDimension = dis.heightPixels;
			}

			if (isCancelled()) {
				log("m_cancel is true, so exiting");
				m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
				downloadsChanged();
				return;
			}

			// "syncAlbums" plus the user name holds comma-separated ids of excluded albums. The
			// map serves as a set, and StringTokenizer skips empty tokens, so "a,,b" gives a and
			// b.
			String deselectedAlbums = preferences.getString("syncAlbums" + currentUser, "");
			Map<String, String> albumMap = new HashMap<String, String>();
			if (deselectedAlbums.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(deselectedAlbums, ",");
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					albumMap.put(token, token);
				}
			}

			// "syncCategories" works the same way for category ids. An album is skipped when its
			// category is in this set, even if the album itself is not listed.
			Map<String, String> categoryMap = new HashMap<String, String>();
			deselectedAlbums = preferences.getString("syncCategories" + currentUser, "");
			if (deselectedAlbums.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(deselectedAlbums, ",");
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					categoryMap.put(token, token);
				}
			}

			// count counts processed albums, tfiles/tsize count thumbnails and mfiles/msize count
			// photos. They are written to preferences after each download and once more at the
			// end.
			int count = 0;
			int tfiles = 0;
			long tsize = 0;
			int mfiles = 0;
			long msize = 0;
			String dataDir = SDKHelper.getDataDirectoryProperty(this);
			if (albums == null) {
				log("Albums was null, so exiting...");
			}
			else {
				try {
					// delete existing albums not on SmugMug
					File ad = new File(dataDir + SDKHelper.getStorageLocation(this));
					if (ad != null) {
						File[] allAlbums = ad.listFiles();
						if (allAlbums != null) {
							for (File album : allAlbums) {
								String albumName = album.getName();
								if (isCancelled()) {
									log("m_cancel is true, so exiting");
									m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
									downloadsChanged();
									return;
								}
								if (albumName.startsWith(".") && !albumName.startsWith(".contact") && !albumName.startsWith(".POST")) {
									albumName = albumName.substring(1);
									boolean match = false;
									for (SmugAlbum element : albums) {
										if (albumName.equals(element.get("id"))) {
											match = true;
											break;
										}
									}
									if (isCancelled()) {
										log("m_cancel is true, so exiting");
										m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
										downloadsChanged();
										return;
									}
									if (!match) {
										delete(album);
									}
								}
							}
						}
					}
				} catch (Throwable e) {
					log("had a problem deleting, but continuing: " + e.toString());
					e.printStackTrace();
				}

				m_lastMessage = "Auto download in progress.  Inspecting albums...";
				downloadsChanged();

				// Parses LastUpdated as UTC text with a literal trailing Z.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
				// The reserve is subtracted from free space before anything is downloaded, so
				// downloads stop short of filling storage.
				long minFreeSpace = Constants.RESERVE_FREE_SPACE;

				for (int i = 0; i < albums.length; i++) {
					SmugAlbum currentAlbum = albums[i];
					if (isCancelled()) {
						log("m_cancel is true, so exiting");
						m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
						downloadsChanged();
						return;
					}

					String albumId = (String) currentAlbum.get("id");
					// These two pseudo-album ids are neither downloaded nor counted.
					if ("CONTACTS".equals(albumId) || "POSTS".equals(albumId)) {
						continue;
					}

					// Files already on disk for an excluded album are kept and still counted in
					// the totals, and count grows only when such an album actually holds files.
					boolean skip = false;
					if (albumMap.containsKey(albumId)) {
						skip = true;
					}
					SmugCategory category = (SmugCategory) currentAlbum.get("Category");
					if (category != null && categoryMap.containsKey(category.getId())) {
						skip = true;
					}
					if (skip) {
						log("skipping album: " + albumId);
						File albumDirectory = null;
						try {
							albumDirectory = new File(dataDir + SDKHelper.getStorageLocation(this) + "." + albumId);
							if (albumDirectory.exists()) {
								Counter counter = new Counter();
								count(albumDirectory, counter);
								if (counter.thumbnails != 0 || counter.photos != 0) {
									count++;
									tfiles += counter.thumbnails;
									tsize += counter.thumbnailSizes;
									mfiles += counter.photos;
									msize += counter.photoSizes;
								}
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
						continue;
					}

					count++;

					if (isCancelled()) {
						log("m_cancel is true, so exiting");
						m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
						downloadsChanged();
						return;
					}

					try {
						Map<String, String> thumbnails = new HashMap<String, String>();
						Map<String,SmugImage> thumbnailSmugImages = new HashMap<String,SmugImage>();
						Map<String, String> photos = new HashMap<String, String>();

						// cached stays true only when the run is not forced, LastUpdated parses,
						// and that time is not later than lastSync. Any parse failure sets it to
						// false. For example, an album updated before the last sync keeps cached
						// true, and !cached is passed to getImages.
						boolean cached = true;

						String albumLastModifiedStr = (String)currentAlbum.get("LastUpdated");
						SmugMug.log("SyncService - checking set last update time " + albumLastModifiedStr);
						if (force || albumLastModifiedStr == null) {
							SmugMug.log("SyncService - Not going to skip album lastUpdate: " + albumLastModifiedStr + " force=" + force);
							cached = false;
						}
						else {
							try {
								long albumLastModified = format.parse(albumLastModifiedStr).getTime();
								if (albumLastModified > lastSync) {
									cached = false;
									SmugMug.log("SyncService - Not going to skip album as last update time is newer than last sync time");
								}
							} catch (Throwable t) {
								SmugMug.log("", t);
								cached = false;
							}
						}
		
						if (cached) {
							SmugMug.log("SyncService - Skipping album because it is too old: " + albumLastModifiedStr);
						}

						// Both passes rely on these maps. The pruning pass uses them to decide
						// what to keep, and the download pass downloads whatever is left in them.
						List<SmugImage> images = smugMug.getImages(this, currentAlbum, 0, !cached, (String) currentAlbum.get("URL"));
						if (images != null) {
							for (SmugImage image : images) {
								// Each image maps to two paths under "." + albumId + "/." +
								// imageId. thumbnails maps a path to its URL, thumbnailSmugImages
								// maps it to the image object downloadBitmap needs, and photos
								// maps a path to its URL. Absolute paths are used so they match
								// getAbsolutePath of existing files.
								String thumbURL = image.getURLForType(maxDimension, (String) currentAlbum.get("URL"), "thumbnail");
								String thumbFileName = image.getFileName("thumbnail");
								File directory = new File(dataDir + SDKHelper.getStorageLocation(this) + "." + albumId + "/." + image.get("id") + "/");
								File thumbnail = new File(directory, thumbFileName);
								thumbnails.put(thumbnail.getAbsolutePath(), thumbURL);
								thumbnailSmugImages.put(thumbnail.getAbsolutePath(), image);

								String imageURL = image.getURLForType(maxDimension, (String) currentAlbum.get("URL"), "image");
								String pfilename = image.getFileName("image");
								photos.put(new File(directory, pfilename).getAbsolutePath(), imageURL);
							}
						}
						else {
							log("Images was null for album: " + albumId);
						}

						File albumDirectory = new File(dataDir + SDKHelper.getStorageLocation(this) + "." + albumId + "/");
						File[] imageDirectories = albumDirectory.listFiles();
						// A null listing means the album folder is missing or not a directory. The
						// delete call then removes a stray plain file and does nothing otherwise.
						if (imageDirectories == null) {
							albumDirectory.delete();
						}
						else {
							for (File imageDirectory : imageDirectories) {
								boolean deleted = false;
								boolean saved = false;
								File[] img = imageDirectory.listFiles();
								// ".thumbnail" holds the album highlight, which is fetched again
								// later in each album's pass. Plain files directly under the album
								// folder also list as null and are deleted here.
								if (imageDirectory.getName().startsWith(".thumbnail") || img == null) {
									log("SyncService - Deleting directory: " + imageDirectory.getAbsolutePath());
									imageDirectory.delete();
									continue;
								}
								// keep files that are still wanted, delete the rest
								for (File image : img) {
									// Only non-empty files count as present. A zero-length file
									// stays in its map, so the download pass fetches it again.
									if (image.length() > 0) {
										String imageName = image.getAbsolutePath();
										if (thumbnails.get(imageName) != null) {
											tfiles++;
											tsize += image.length();
											thumbnails.remove(imageName);
											saved = true;
										}
										else if (photos.get(imageName) != null) {
											mfiles++;
											msize += image.length();
											photos.remove(imageName);
											saved = true;
										}
										else {
											log("SyncService - Deleting file: " + image.getAbsolutePath());
											image.delete();
											deleted = true;
										}
									}
								}
								// A folder is removed only when something was deleted and nothing
								// was kept. A delete on a folder that still holds files fails
								// without effect.
								if (deleted && !saved) {
									log("SyncService - Deleting directory: " + imageDirectory.getAbsolutePath());
									imageDirectory.delete();
								}
								if (isCancelled()) {
									log("m_cancel is true, so exiting");
									m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
									downloadsChanged();
									return;
								}
							}
						}

						File file = new File(dataDir + SDKHelper.getStorageLocation(this));
						file.mkdirs();
						StatFs stats = new StatFs(file.getPath());
						// Both factors are widened to long before multiplying. For example,
						// 4096-byte blocks times 1,000,000 available blocks is 4,096,000,000,
						// which is beyond int range.
						long freeSpace = ((long) stats.getBlockSize() * (long) stats.getAvailableBlocks());
						log("SD space available: " + (freeSpace - minFreeSpace));
						// When free space is at or below the reserve, no files are downloaded for
						// this album, but the highlight below is still fetched.
						if (freeSpace > minFreeSpace) {
							freeSpace -= minFreeSpace;
							log("have space available to download: " + freeSpace);

							try {
								if (isCancelled()) {
									log("m_cancel is true, so exiting");
									m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
									downloadsChanged();
									return;
								}
								log("starting to download thumbnails: " + thumbnails.size());
								// Thumbnails are downloaded first and photos afterwards. Each file
								// subtracts its size from the budget, and the loop stops once the
								// budget goes negative, so the last file can overshoot by its own
								// size.
								int thumbcount = 1;
								Set<String> tkeys = thumbnails.keySet();

								for (String tkey : tkeys) {
									try {
										if (isCancelled()) {
											log("m_cancel is true, so exiting");
											m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
											downloadsChanged();
											return;
										}
										Log.i("shutterfolio", "Downloading thumbnail - " + tkey);
										// Creates the image folder from the part of the key before
										// the last '/'.
										new File(tkey.substring(0, tkey.lastIndexOf('/'))).mkdirs();

										File imageFile = new File(tkey);
										SmugMug.downloadBitmap(this, null, smugMug.getAccount().getSession(), imageFile, thumbnails.get(tkey), thumbnailSmugImages.get(tkey));
										long size = new File(tkey).length();

										tfiles++;
										tsize += size;

										freeSpace -= size;
										// Counts are committed without the date after each file,
										// so stats screens show progress while SYNC_DATE is still
										// the previous run's.
										commitCounts(count, tfiles, mfiles, tsize, msize, false);

										m_lastMessage = "Processing album " + count + " of " + albums.length + ". Downloaded thumbnail " + thumbcount + " of " + thumbnails
												.size() + "...";
										downloadsChanged();

										if (freeSpace < 0) {
											break;
										}
										thumbcount++;
									} catch (UserException e) {
										// A UserException skips only this file. Any other
										// Throwable leaves both download loops for this album
										// through the catch below.
										log("got exception: " + e.getResourceText() + " on thumbnail: " + tkey);
										e.printStackTrace();
									}
								}

								log("starting to download photos: " + photos.size());
								// Photos are attempted only if thumbnails left budget.
								if (freeSpace > 0) {
									int photocount = 1;
									Set<String> pkeys = photos.keySet();
									for (String pkey : pkeys) {
										try {
											if (isCancelled()) {
												log("m_cancel is true, so exiting");
												m_lastMessage = correctMessage(au, "Auto download and upload stopped due to power disconnect or user action.");
												downloadsChanged();
												return;
											}
											Log.i("shutterfolio", "Downloading photo - " + pkey);
											new File(pkey.substring(0, pkey.lastIndexOf('/'))).mkdirs();
											HttpHelpers.getImage(this, null, smugMug.getAccount().getSession(), new File(pkey), photos.get(pkey));
											long size = new File(pkey).length();

											mfiles++;
											msize += size;

											freeSpace -= size;
											commitCounts(count, tfiles, mfiles, tsize, msize, false);

											m_lastMessage = "Processing album " + count + " of " + albums.length + ". Downloaded photo " + photocount + " of " + photos
													.size() + "...";
											downloadsChanged();

											if (freeSpace < 0) {
												break;
											}
											photocount++;
											// Pauses 250 ms between photo downloads; an
											// interruption here ends the album's downloads through
											// the outer catch.
											Thread.sleep(250);
										} catch (UserException e) {
											log("got exception: " + e.getResourceText() + " on photo: " + pkey);
											e.printStackTrace();
										}
									}
								}
							} catch (Throwable t) {
								// Download errors other than UserException are only logged; the
								// album still gets its highlight and the run moves on.
								StringWriter sw = new StringWriter();
								PrintWriter pw = new PrintWriter(sw);
								t.printStackTrace(pw);
								String text = sw.toString();
								log("got exception while downloading: " + text);
							}
						}

						// The highlight image is stored in ".thumbnail" under the file name that a
						// SmugImage with id "thumbnail-large" produces. The old file is deleted
						// first and the image fetched again on every pass, without the free-space
						// check.
						SmugHighlight highlight = (SmugHighlight) currentAlbum.get("Highlight");
						if (highlight != null) {
							String URL = highlight.getPath();
							SmugImage image = new SmugImage();
							image.put("id", "thumbnail-large");
							image.put("URL", URL);
							File siteAlbumImage = new File(dataDir + SDKHelper.getStorageLocation(this) + "." + albumId + "/.thumbnail/"
									+ image.getFileName("thumbnail"));
							if (siteAlbumImage.exists()) {
								siteAlbumImage.delete();
							}
							HttpHelpers.getImage(this, null, smugMug.getAccount().getSession(), siteAlbumImage, URL);
						}
					} catch (Throwable t) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						t.printStackTrace(pw);
						log("got exception in syncservice: " + sw.toString());
						t.printStackTrace();

						// Any other failure in an album is recorded and shown, and the loop
						// continues with the next album. The final message still becomes
						// "complete" if the run reaches the end.
						m_exception = t;
						String message = t.getMessage();
						if (message == null) {
							message = t.toString();
						}
						m_lastMessage = correctMessage(au, "Auto download and upload failed due to error: " + message);
						downloadsChanged();
					}
				}
			}

			// Contact caches are removed on every full pass: plain files in ".buddyicons" and
			// private files whose names start with CONTACT_. The CONTACT_IMAGES branch differs
			// only in its log text.
			try {
				File ad = new File(dataDir + SDKHelper.getStorageLocation(this) + ".buddyicons/");
				File[] contactFiles = ad.listFiles();
				if (contactFiles != null) {
					for (File f : contactFiles) {
						if (f != null && f.exists()) {
							f.delete();
						}
					}
				}
				String[] files = fileList();
				if (files != null) {
					for (String f : files) {
						if (f.startsWith("CONTACT_IMAGES")) {
							log("Deleting contact image file:" + f);
							deleteFile(f);
						}
						else if (f.startsWith("CONTACT_")) {
							log("Deleting contact album file:" + f);
							deleteFile(f);
						}
					}
				}
			} catch (Throwable t) {
				log("Exception while processing sync", t);
				m_exception = t;
			}
			

			// Only a pass that reaches this point stamps SYNC_DATE with now. powerOn, the interval
			// check and the per-album cached test all compare against that time.
			commitCounts(count, tfiles, mfiles, tsize, msize, true);
			log("Sync Service - Synchronization Finished");
		} finally {
			// Locks are released on every exit, including the failure and cancel returns above.
			cleanupLocks();
		}

		// Reached only after a full pass, since every early exit returns inside the try.
		m_startTimer = null;
		m_lastMessage = correctMessage(au, "Auto download and upload complete");
		downloadsChanged();
	}

	/**
	 * Filled by count for albums that are excluded from syncing, so their existing files still
	 * appear in the totals.
	 */
	class Counter {
		int thumbnails = 0;
		int photos = 0;
		long thumbnailSizes = 0;
		long photoSizes = 0;
	}

	/**
	 * Synchronized on the service, so overlapping instant tasks and sync's own call run one at a
	 * time. It chooses the target album, scans for files newer than the cutoff, drops those whose
	 * key is already in U1, and uploads the rest with tiered failure tracking.
	 */
	public synchronized void autoUpload(SmugMug smugMug, SmugAlbum[] albums, boolean instant) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String currentUser = preferences.getString("currentUser", null);
		if (currentUser == null) {
			if (preferences.getBoolean("autoupload", false)) {
				log("starting autoupload...");
				try {
					// Ends quietly without a status change when there is no connection.
					if (!SDKHelper.isConnected(this)) {
						log("not connected, so exiting auto upload");
						return;
					}

					// Files modified at or before this time are ignored by scanFiles. With the
					// default 0, every matching file qualifies.
					long autoUploadTime = preferences.getLong("autouploadtime", 0);
					SmugMug.log("using a cutoff time of " + autoUploadTime);

					boolean includeVideos = preferences.getBoolean("autouploadvideos", false);
					String autoUploadAlbum = preferences.getString("autouploadalbum", null);
					SmugAlbum albumToUse = null;
					// The loop keeps the last album whose id matches, and ends with no choice if
					// the stored id is not in the list.
					if (autoUploadAlbum != null) {
						for (SmugAlbum album : albums) {
							if (autoUploadAlbum.equals(album.get("id"))) {
								albumToUse = album;
							}
						}
					}
					// Falls back to the first album whose albumType is "InstantUpload", then to
					// the first album of all. An empty array aborts.
					if (albumToUse == null) {
						for (SmugAlbum album : albums) {
							if ("InstantUpload".equals(album.get("albumType"))) {
								albumToUse = album;
								break;
							}
						}
					}
					if (albumToUse == null && 0 < albums.length) {
						albumToUse = albums[0];
					}
					if (albumToUse == null) {
						SmugMug.log("Did not find upload album: " + autoUploadAlbum + ", aborting auto upload");
						return;
					}
					
					m_lastMessage = "Looking for files to auto upload...";
					downloadsChanged();

					List<String> files = new ArrayList<String>();
					// Uses the same default root as start's file observers.
					File root = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
					scanFiles(root, files, includeVideos, autoUploadTime);
					if (isCancelled()) {
						m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
						downloadsChanged();
						return;
					}
					log("scanned files, found " + files.size() + " to possibly upload");
					if (files.size() == 0) {
						log("Setting last upload time to: " + System.currentTimeMillis());
						return;
					}

					// Each scanned file's key is compared with the U1 record, so a file uploaded
					// once is never offered again while its path relative to the root stays the
					// same.
					Map<String, String> uploads = readUploads();
					List<String> uploadFiles = new ArrayList<String>();
					for (String file : files) {
						// For example, root "/storage/DCIM" and file "/storage/DCIM/Camera/a.jpg"
						// give the key "/Camera/a.jpg".
						String hash = getHash(root.getAbsolutePath(), file);
						if (!uploads.containsKey(hash)) {
							log("Adding file to upload list: " + file);
							uploadFiles.add(file);
						}
					}

					if (uploadFiles.size() == 0) {
						log("Potentials already uploaded, setting last upload time to: " + System.currentTimeMillis());
						return;
					}
					if (isCancelled()) {
						m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
						downloadsChanged();
						return;
					}

					int count = 0;
					m_lastMessage = "Found " + uploadFiles.size() + " new files to auto upload...";
					downloadsChanged();

					// F1 to F3 hold the keys of files that failed one, two or three scheduled
					// Wi-Fi runs.
					Map<String, String> failures1 = readFailures(1);
					Map<String, String> failures2 = readFailures(2);
					Map<String, String> failures3 = readFailures(3);

					boolean errors = false;
					for (String file : uploadFiles) {
						int x = file.lastIndexOf('/');
						// The caption is the name after the last '/', for example "a.jpg".
						String captionText = file.substring(x + 1);
						UploadData uploadData = new UploadData();
						uploadData.m_album = autoUploadAlbum;
						uploadData.m_caption = captionText;
						// m_album is set from the preference value, which may be null even though
						// albumToUse was resolved above.
						uploadData.m_hidden = true;
						uploadData.m_url = Uri.fromFile(new File(file)).toString();
						uploadData.m_size = new File(file).length();

						count++;
						m_lastMessage = "Uploading " + count + " of " + uploadFiles.size() + "...";
						downloadsChanged();
						
						// files of 100 MB and more are marked as uploaded without uploading them
						if ((uploadData.m_size / 1048576l) >= 100l) {
							storeUpload(root.getAbsolutePath(), file);
							continue;
						}

						try {
							// count never exceeds the total here, so this always posts the
							// progress notification and enters foreground.
							updateUploadNotification(count, uploadFiles.size(), new ArrayList<UploadData>(), false);
							
							SmugUploadOperations.upload(this, smugMug, uploadData, null);
							// The key is stored only after a successful upload. Cancel is checked
							// after each file, so a file that is in flight finishes first.
							storeUpload(root.getAbsolutePath(), file);
							
							if (isCancelled()) {
								m_lastMessage = "Auto download and upload stopped due to power disconnect or user action.";
								downloadsChanged();
								return;
							}
						} catch (Throwable t) {
							// Tiers move only on runs that are not instant and are on Wi-Fi. For
							// example, a file that fails four such runs goes F1, F2, F3 and is
							// then written to U1 as uploaded. Instant or mobile failures leave the
							// tiers alone, so the file is retried next time.
							errors = true;
							if (instant == false && SDKHelper.isWIFI(SyncService.this)) {
								String hash = getHash(root.getAbsolutePath(), file);
								if (failures3.containsKey(hash)) {
									SmugMug.log("File has failed four times to upload: " + hash);
									storeUpload(root.getAbsolutePath(), file);
									failures3.remove(hash);
									saveFailures(failures3.keySet(), 3);
								}
								else if (failures2.containsKey(hash)) {
									SmugMug.log("File has failed three times to upload: " + hash);
									failures3.put(hash, null);
									failures2.remove(hash);
									saveFailures(failures3.keySet(), 3);
									saveFailures(failures2.keySet(), 2);
								}
								else if (failures1.containsKey(hash)) {
									SmugMug.log("File has failed two times to upload: " + hash);
									failures2.put(hash, null);
									failures1.remove(hash);
									saveFailures(failures2.keySet(), 2);
									saveFailures(failures1.keySet(), 1);
								}
								else {
									SmugMug.log("File has failed to upload: " + hash);
									failures1.put(hash, null);
									saveFailures(failures1.keySet(), 1);
								}
							}
							// The message falls back to toString for exceptions without a message,
							// so the status never reads "null".
							String message = t.getMessage();
							if (message == null) {
								message = t.toString();
							}
							m_lastMessage = "Upload " + count + " failed due to " + message;
							downloadsChanged();
							SmugMug.log("Exception while auto uploading...", t);
						}
					}
					
					// The finally below calls this again, so the notification is cleared even when
					// the loop throws.
					stopUploadNotification();
					
					if (errors == false) {
						m_lastMessage = "Auto upload completed.";
						downloadsChanged();
						SmugMug.log("Finished auto upload with no failures");
					}
					else {
						m_lastMessage = "Auto upload completed with errors. Try again later.";
						downloadsChanged();
						SmugMug.log("Finished auto upload with failures");
					}
					// In a sync with synchronize on, sync's second getAlbums call follows this
					// one. In every other case, the album list and the target album's images are
					// reloaded here.
					if (instant || preferences.getBoolean("synchronize", true) == false) {
						smugMug.getAlbums(this, 0, true);
						smugMug.getImages(this, albumToUse, 0, true, (String) albumToUse.get("URL"));
					}
				} catch (Throwable t) {
					SmugMug.log("Exception while auto uploading...", t);
				}
				finally {
					stopUploadNotification();
				}
			}
		}
	}
	
	/**
	 * Recursively collects absolute paths into files, skipping directories whose names start with
	 * a dot. A file qualifies when it is modified after the cutoff and its lowercased name ends in
	 * ".jpg", or in a video extension when includeVideos is set. For example, "IMG_1.JPG"
	 * qualifies.
	 */
	public void scanFiles(File root, List<String> files, boolean includeVideos, long autoUploadTime) {
		File[] children = root.listFiles();

		if (children != null) {
			SmugMug.log("scanFiles " + children.length + " files for directory: " + root.getAbsolutePath());
			for (File child : children) {
				if (child.isDirectory()) {
					if (!child.getName().startsWith(".")) {
						scanFiles(child, files, includeVideos, autoUploadTime);
					}
				}
				else {
					// The comparison is strict, so a file whose time equals the cutoff is left
					// out.
					if (child.lastModified() > autoUploadTime) {
						SmugMug.log("scanFiles " + child.getName() + " last modified: " +  child.lastModified() + " > " + autoUploadTime);
						String name = child.getName().toLowerCase();
						if (name.endsWith(".jpg")) {
							files.add(child.getAbsolutePath());
							continue;
						}
						if (includeVideos && (name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v"))) {
							files.add(child.getAbsolutePath());
						}
					}
					else {
						SmugMug.log("scanFiles " + child.getName() + " last modified " +  child.lastModified() + " < " + autoUploadTime);
					}
				}
			}
		}
	}

	/**
	 * Removes every occurrence of the root string from the path, so keys depend on the configured
	 * upload location, and changing that location makes earlier files look new.
	 */
	public String getHash(String root, String file) {
		return file.replace(root, "");
	}
	
	/**
	 * Appends one modified-UTF record to the private file U1. MODE_APPEND makes records accumulate
	 * across runs, and readUploads reads them back as a key set.
	 */
	public void storeUpload(String root, String file) {
		if (file != null) {
			try {
				String hash = getHash(root, file);
				FileOutputStream fos = SDKHelper.openFileOutput(this, "U1", Context.MODE_APPEND);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeUTF(hash);
				dos.close();
				fos.flush();
				fos.close();
				
				SmugMug.log("Stored " + file + " with hash " + hash + " in Uploads");
			} catch (Throwable t) {
				SmugMug.log("Exception saving upload", t);
			}
		}
	}

	/**
	 * Reads U1 records until EOFException. A missing file gives an empty map silently; an empty
	 * file throws EOFException on the first read, which the outer catch logs before returning an
	 * empty map, so every file looks new.
	 */
	public Map<String, String> readUploads() {
		try {
			Map<String, String> hashes = new HashMap<String, String>();

			FileInputStream fis = SDKHelper.openFileInput(this, "U1");
			DataInputStream dis = new DataInputStream(fis);

			String uri = dis.readUTF();
			while (uri != null) {
				try {
					hashes.put(uri, null);
					uri = dis.readUTF();
				} catch (EOFException e) {
					break;
				}
			}
			dis.close();
			fis.close();

			return hashes;
		} catch (FileNotFoundException t) {
		} catch (Throwable t) {
			 SmugMug.log("Exception reading uploads", t);
		}
		return new HashMap<String, String>();
	}


	/**
	 * Same format and failure handling as readUploads, for the tier file "F" plus number.
	 */
	public Map<String, String> readFailures(int number) {
		try {
			Map<String, String> failures = new HashMap<String, String>();

			FileInputStream fis = SDKHelper.openFileInput(this, "F" + number);
			DataInputStream dis = new DataInputStream(fis);

			String uri = dis.readUTF();
			while (uri != null) {
				try {
					failures.put(uri, null);
					uri = dis.readUTF();
				} catch (EOFException e) {
					break;
				}
			}
			dis.close();
			fis.close();

			return failures;
		} catch (FileNotFoundException t) {
		} catch (Throwable t) {
			SmugMug.log("Exception reading failures", t);
		}
		return new HashMap<String, String>();
	}

	/**
	 * Mode 0 overwrites the whole tier file with the current key set. An empty collection leaves
	 * an empty file, which readFailures then reads as an empty map after logging.
	 */
	public void saveFailures(Collection<String> failures, int number) {
		try {
			FileOutputStream fos = SDKHelper.openFileOutput(this, "F" + number, 0);
			DataOutputStream dos = new DataOutputStream(fos);

			for (Iterator<String> iterator = failures.iterator(); iterator.hasNext();) {
				String failure = iterator.next();
				dos.writeUTF(failure);
			}
			dos.close();
			fos.flush();
			fos.close();
		} catch (Throwable t) {
			SmugMug.log("Exception saving upload", t);
		}
	}

	/**
	 * Writes the running totals under per-user keys. The sync date is written only when date is
	 * true, which happens only at the end of a full pass.
	 */
	public void commitCounts(int albums, int tfiles, int mfiles, long tsize, long msize, boolean date) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String currentUser = preferences.getString("currentUser", null);
		if (currentUser == null) {
			currentUser = "";
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (date) {
			editor.putLong(SYNC_DATE + currentUser, new Date().getTime());
		}
		editor.putInt(SYNC_ALBUMS + currentUser, albums);
		editor.putInt(SYNC_THUMBNAILS + currentUser, tfiles);
		editor.putInt(SYNC_PRINTS + currentUser, mfiles);
		editor.putLong(SYNC_THUMBSIZE + currentUser, tsize);
		editor.putLong(SYNC_PRINTSIZE + currentUser, msize);
		SDKHelper.commit(editor);
	}

	/**
	 * Deletes depth-first, because File.delete removes a directory only when it is empty. When
	 * cancelled it returns early, leaving part of the tree, and a parent's later delete fails
	 * while children remain.
	 */
	private void delete(File file) {
		if (file != null) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					if (isCancelled()) {
						log("m_cancel is true, so exiting");
						return;
					}
					if (child.isDirectory()) {
						delete(child);
					}
					else {
						Log.i("shutterfolio", "SyncService - Deleting file: " + child.getAbsolutePath());
						child.delete();
					}
				}
			}
			file.delete();
		}
	}

	/**
	 * Adds file counts and sizes for the whole tree into counter, stopping early when cancelled.
	 */
	private void count(File file, Counter counter) {
		if (file != null) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					if (isCancelled()) {
						log("m_cancel is true, so exiting");
						return;
					}
					if (child.isDirectory()) {
						count(child, counter);
					}
					else {
						// A name containing "-Ti" after its first character counts as a thumbnail.
						// For example, "123-Ti.jpg" is a thumbnail, while "-Ti.jpg" (index 0)
						// counts as a photo.
						int x = child.getName().indexOf("-Ti");
						if (x > 0) {
							counter.thumbnails++;
							counter.thumbnailSizes += child.length();
						}
						else {
							counter.photos++;
							counter.photoSizes += child.length();
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Merges uploads carried by an intent into the queue and schedules an UploadSync 4 s later if
	 * none is pending. Intents without the extra only reset m_cancelUploads.
	 */
	@SuppressWarnings("unchecked")
	private void checkUploadData(Intent intent) {
		m_cancelUploads = false;
		try {
			// The extra is expected to be a serialized ArrayList of UploadData; a wrong type is
			// caught below and logged.
			ArrayList<UploadData> newUploads = (ArrayList<UploadData>) intent.getSerializableExtra("UploadData");
			boolean reset = intent.getBooleanExtra("reset", false);
			if (newUploads != null) {
				SmugMug.log("SyncService - CheckUploadData found " + newUploads.size() + " new uploads");
				// Existing entries whose URL matches a new entry are removed and the new ones
				// appended. For example, a queue [A(url1), B(url2)] merged with [C(url2)] becomes
				// [A, C].
				if (m_uploads != null && !reset) {
					// replace queued uploads that have the same url as a new one
					Map<String, UploadData> urlMap = new HashMap<String, UploadData>();
					for (UploadData upload : newUploads) {
						urlMap.put(upload.m_url, upload);
					}
					synchronized (m_uploads) {
						List<UploadData> existing = new ArrayList<UploadData>(m_uploads);
						for (int i = 0; i < existing.size(); i++) {
							UploadData current = existing.get(i);
							UploadData replacement = urlMap.get(current.m_url);
							if (replacement != null) {
								m_uploads.remove(current);
							}
						}
						m_uploads.addAll(newUploads);
					}
				}
				else {
					// With reset set, or with no queue yet, the new list replaces the queue and
					// the saved failure file is deleted, so failures from before are dropped.
					m_uploads = new ArrayList<UploadData>(newUploads);
					resetManualUploadFailures();
				}
				log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");
				if (m_uploadServiceListener != null) {
					m_uploadServiceListener.uploadsChanged();
				}
				// Entries added while a task is running are picked up by that task's loop, which
				// reads the list size on every pass.
				if (m_uploadTask == null) {
					m_uploadTask = new UploadSync();
					new Timer().schedule(m_uploadTask, 4000);
				}
			}
			else {
				SmugMug.log("SyncService - did not find any uploads");
			}
		} catch (Throwable t) {
			SmugMug.log("", t);
		}
	}

	/**
	 * Overwrites "UploadFailures" with one serialized object per failed entry. onCreate reads this
	 * file back after the service is recreated.
	 */
	private void persistManualUploadFailures(List<UploadData> uploadFailures) {
		try {
			SmugMug.log("Persisting manual upload failures: " + uploadFailures.size());
			FileOutputStream fos = SDKHelper.openFileOutput(this, "UploadFailures", 0);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			for (UploadData upload : uploadFailures) {
				oos.writeObject(upload);
			}
			oos.close();
			fos.flush();
			fos.close();
		} catch (Throwable t) {
			SmugMug.log("Exception saving manual upload failures", t);
		}
	}

	/**
	 * Reads objects until EOFException or a null entry. Other errors are logged, and whatever was
	 * read so far is returned. It is static, so any Context can read the file.
	 */
	public static List<UploadData> readManualUploadFailures(Context context) {
		List<UploadData> uploadFailures = new ArrayList<UploadData>();
		try {
			FileInputStream fis = SDKHelper.openFileInput(context, "UploadFailures");
			ObjectInputStream ois = new ObjectInputStream(fis);
			while (true) {
				UploadData upload = (UploadData) ois.readObject();
				if (upload == null) {
					break;
				}
				uploadFailures.add(upload);
			}
		} catch (EOFException e) {
		} catch (Throwable t) {
			SmugMug.log("Exception reading manual upload failures", t);
		}
		SmugMug.log("read manual upload failures: " + uploadFailures.size());
		return uploadFailures;
	}

	private void resetManualUploadFailures() {
		SDKHelper.deleteFile(this, "UploadFailures");
	}

	/**
	 * Runs searchDelete on the Timer thread that start created for it.
	 */
	public class SearchDelete extends TimerTask {
		@Override
		public void run() {
			SmugMug.log("Timer task...  deleting search results...");
			searchDelete();
		}
	}

	/**
	 * The task an observer event leads to. It runs autoUpload with instant set, which leaves the
	 * failure tiers alone and reloads album listings afterwards.
	 */
	public class InstantUpload extends TimerTask {
		@Override
		public void run() {
			// Clears a stale cancel so an earlier power disconnect does not stop this upload.
			resetCancel();
			SmugMug.log("Timer task...  instant upload...");

			List<Account> accounts = null;
			try {
				FileInputStream in = SDKHelper.openFileInput(SyncService.this, AccountFile.FILENAME);
				accounts = AccountFile.read(in);
			} catch (Throwable t) {
				SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
				m_exception = t;
				return;
			}

			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncService.this.getBaseContext());
				// "instantuploadWIFI" defaults to false, so instant uploads use any connection
				// unless the user asked for Wi-Fi only.
				if (preferences.getBoolean("instantuploadWIFI", false)) {
					ConnectivityManager mgr = (ConnectivityManager) SyncService.this.getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo netinfo = mgr.getActiveNetworkInfo();
					if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI) {
						SyncService.log("SyncService - network type is not wifi...  skipping instant upload... ");
						m_lastMessage = "Instant upload didn't start since connection is not WIFI";
						downloadsChanged();
						return;
					}
				}
				
				SmugMug smugMug = SmugMug.getInstance(SyncService.this, accounts.get(0));
				SmugAlbum[] albums = smugMug.getAlbums(SyncService.this, 0, false);
				// Only the first account is used, the same as in sync and upload.
				autoUpload(smugMug, albums, true);
			} catch (UserException e) {
				SmugMug.log("", e);
			}
		}
	}
	
	/**
	 * Shows upload progress or the final result. A count greater than total means finished, and
	 * the result is posted under FINISHED with auto-cancel. Otherwise the progress is posted
	 * through startForegroundCompat under UPLOADING. active selects the uploader screen for manual
	 * uploads and the stats screen for auto uploads.
	 */
	private void updateUploadNotification(int count, int total, List<UploadData> uploadFailures, boolean active) {
		String application = "ShutterFolio";
		String store = "Shutterfly";
		
		// Removes the previous run's result so it is not shown next to new progress.
		m_notificationManager.cancel(FINISHED);
		
		// This first notification is built only to check that the builder produced one; it is
		// replaced below before anything is shown.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(SyncService.this)
			.setSmallIcon(R.drawable.ic_menu_upload)
			.setContentTitle(application + " Upload")
			.setContentText(total > 1 ? "Starting upload of " + total + " photos to " + store : "Starting upload of " + total + " photo to " + store)
			.setWhen(System.currentTimeMillis());
		Notification notification = builder.build();

		if (notification != null) {
			Intent intent = new Intent();
			// The uploader intent sets action "TAB" with TAB=1, while the stats intent needs
			// FLAG_ACTIVITY_NEW_TASK to start from a service context.
			if (active) {
				intent.setClass(this, UploaderActivity.class);
				intent.putExtra("TAB", 1);
				intent.setAction("TAB");
			}
			else {
				intent.setClass(this, SyncStatsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			// a count past the total means the uploads are finished
			if (count > total) {
				// For example, upload calls this with (index + 1, index), so 5 > 4 selects the
				// finished branch after four entries.
				NotificationCompat.Builder inotification = null;
				// With no failures, tapping opens the album list; with failures, the notification
				// keeps the intent chosen above and uses high priority.
				if (uploadFailures.isEmpty()) {
					Intent intent2 = new Intent();
					intent2.setClass(this, SelectAlbumActivity.class);
					contentIntent = PendingIntent.getActivity(this, 0, intent2, 0);
						
					inotification = new NotificationCompat.Builder(this)
						.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.ic_menu_upload)
						.setContentTitle(application + " Upload")
						.setContentText("Completed uploading " + total + " photos to " + store)
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis());
				}
				else {
					inotification = new NotificationCompat.Builder(this)
						.setContentIntent(contentIntent )
						.setSmallIcon(R.drawable.ic_menu_upload)
						.setContentTitle(application + " Upload Failed")
						.setContentText("Upload failed for " + uploadFailures.size() + " photos to " + store)
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_HIGH);
				}
				Notification notif = inotification.build();
				m_notificationManager.notify(FINISHED, notif);
			}
			else {
				// The progress notification replaces the placeholder and makes the service a
				// foreground service while uploads run.
				notification = new NotificationCompat.Builder(this)
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_menu_upload)
					.setContentTitle(application + " Upload")
					.setContentText("Uploading " + count + " of " + total + " photos to " + store)
					.setWhen(System.currentTimeMillis()).build();

				startForegroundCompat(UPLOADING, notification);
			}
		}
	}
	
	/**
	 * Leaves foreground state and removes the UPLOADING notification; FINISHED is left showing.
	 */
	private void stopUploadNotification() {
		stopForegroundCompat(UPLOADING);
	}

	/**
	 * Works through m_uploads on the UploadSync timer thread, then stores the failures as the new
	 * queue and persists them. It holds its own wake and Wi-Fi locks in local variables, released
	 * in finally, so it does not interfere with the sync locks.
	 */
	private void upload() {
		WifiManager.WifiLock wifiLock = null;
		PowerManager.WakeLock wakeLock = null;
		SelectAlbumActivity.checkLogging(this);

		try {
			SyncService.log("SyncService - starting uploads...");
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShutterFolioWakeLock2");
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
					log("acquired wake lock");
				}
			} catch (Throwable t) { }

			ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = mgr.getActiveNetworkInfo();
			if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				try {
					WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ShutterFolioWifiLock2");
					if (!wifiLock.isHeld()) {
						wifiLock.acquire();
						log("acquired wifi lock");
					}
				} catch (Throwable t) {
				}
			}
			
			// The saved failures are dropped at the start because the queue is in memory; the
			// finished path writes the current failures again.
			resetManualUploadFailures();
			
			List<Account> accounts = null;
			try {
				FileInputStream in = SDKHelper.openFileInput(this, AccountFile.FILENAME);
				accounts = AccountFile.read(in);
			} catch (Throwable t) {
				log("Error opening account file '" + AccountFile.FILENAME + "'");
				SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
				m_exception = t;
				return;
			}
			
			// A cancel that arrived before the run began ends it before signing in, and clears the
			// task field so a later intent can schedule again.
			if (m_cancelUploads) {
				log("m_cancelUploads is true, so exiting");
				m_uploadListeners = new HashMap<String,UploadListener>();
				m_uploadTask = null;
				return;
			}

			SmugMug smugMug = SmugMug.getInstance(this, accounts.get(0));
			Map<String, Integer> refreshMap = new HashMap<String, Integer>();
			
			List<UploadData> uploadFailures = new ArrayList<UploadData>();
			
			// An invalid-session error triggers one retry after the stored session time is
			// deleted; any other UserException ends the run through the outer catch.
			try {
				SmugBasicOperations.login(this, accounts.get(0), null);
			} catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(this);
					SmugBasicOperations.login(this, accounts.get(0), null);
				}
				else {
					throw e;
				}
			}
			
			SmugAlbum[] albums = smugMug.getAlbums(this, 0, false);
			ArrayList<SmugAlbum> uploadAlbums = new ArrayList<SmugAlbum>();
			for (SmugAlbum member : albums) {
				if (!"CONTACTS".equals(member.get("id"))) {
					uploadAlbums.add(member);
				}
			}
			int index = 0;
			boolean finished = false;
			// The queue is read by index under its lock on every pass, so entries appended by
			// checkUploadData during the run are processed in order.
			while (!finished) {
				UploadData ud = null;
				synchronized (m_uploads) {
					if (m_uploads != null && m_uploads.size() > index) {
						ud = m_uploads.get(index);
						index++;
						updateUploadNotification(index, m_uploads.size(), uploadFailures, true);
					}
					else {
						log("uploads complete, so exiting after " + index + " with upload size of " + m_uploads.size());
						// Passing index + 1 over index makes count exceed total, which selects the
						// finished notification.
						updateUploadNotification(index + 1, index, uploadFailures, true);
						finished = true;		
						// After this, getUploadData reports only the entries that failed in this
						// run.
						m_uploads = uploadFailures;
					}
				}
				if (finished) {
					log("uploads finished, refreshing and exiting");
					m_uploadTask = null;
					m_uploadListeners = new HashMap<String,UploadListener>();
					// Albums that received uploads get their image listings reloaded. A failure
					// there is logged and does not stop the listener update or the persisting of
					// failures.
					try {
						refresh(smugMug, refreshMap);
					} catch (Throwable t) {
						SmugMug.log("", t);
					}
					
					if (m_uploadServiceListener != null) {
						m_uploadServiceListener.uploadsChanged();
					}
					
					persistManualUploadFailures(uploadFailures);
					stopUploadNotification();
					
					return;
				}
				else {
					// Unlike the finished path, this exit neither persists failures nor notifies
					// the upload service listener. The loop is left through break, so the finally
					// still releases the locks.
					if (m_cancelUploads) {
						log("m_cancelUploads is true, so exiting");
						stopUploadNotification();
						m_uploadListeners = new HashMap<String,UploadListener>();
						refresh(smugMug, refreshMap);
						m_uploadTask = null;
						break;
					}
					
					boolean cont = false;
					try {
						synchronized (ud) {
							// An entry cancelled before its turn is skipped. Otherwise it is marked
							// as uploading before the listener is told.
							if (ud.m_status == UploadData.STATE_STOP) {
								cont = true;
							}
							else {
								ud.m_status = UploadData.STATE_UPLOADING;
							}
						}
						
						if (!cont) {
							if (m_uploadListeners != null) {
								UploadListener autoUploadListener = m_uploadListeners.get(ud.m_url);
								if (autoUploadListener != null) {
									autoUploadListener.changed(ud);
								}
							}
	
							// The destination is looked up once per ud.m_album value and then
							// reused from the static cache.
							String albumId = m_folderMap.get(ud.m_album);
							if (albumId == null) {
								albumId = SmugAlbumOperations.findFolder(this, smugMug, SDKHelper.getSessionString(this, "authuser"), null);
								m_folderMap.put(ud.m_album, albumId);
							}
							SmugUploadOperations.upload(this, smugMug, ud, albumId);
						}
					} catch (Throwable t) {
						// Any Throwable marks the entry failed. An entry skipped because of
						// STATE_STOP keeps that status and is not counted as a failure.
						ud.m_status = UploadData.STATE_FAILED;
						SmugMug.log("", t);
					}
					// An entry whose status reads STATE_FAILED after the attempt is collected,
					// however it got that status.
					if (ud.m_status == UploadData.STATE_FAILED) {
						uploadFailures.add(ud);
					}
					
					if (m_uploadListeners != null) {
						UploadListener autoUploadListener = m_uploadListeners.get(ud.m_url);
						if (autoUploadListener != null) {
							autoUploadListener.changed(ud);
						}
					}
					// Values are unused; the map serves as the set of album keys passed to
					// refresh.
					refreshMap.put(ud.m_album, 0);
				}
			}
		} catch (Throwable t) {
			// a run that could not sign in or list the albums lets the next start schedule one
			SmugMug.log("", t);
			m_uploadTask = null;
		}
		finally {
			try {
				if (wakeLock != null) {
					wakeLock.release();
				}
				if (wifiLock != null) {
					wifiLock.release();
				}
			} catch (Throwable t) {
				SmugMug.log("Exception releasing locks", t);
			}
		}
 	}
	
	/**
	 * Fetches the album list once, then reloads the image listing of each album id in refreshMap
	 * that is still present. A UserException for one album is logged and the rest continue.
	 */
	public void refresh(SmugMug smugMug, Map<String, Integer> refreshMap) {
		Iterator<String> iterator = refreshMap.keySet().iterator();
		try {
			SmugAlbum[] sysAlbums = smugMug.getAlbums(this, 0, true, false, true);
			Map<String,SmugAlbum> albumMap = new HashMap<String,SmugAlbum>();
			for (SmugAlbum album : sysAlbums) {
				albumMap.put((String)album.get("id"), album);
			}
			while (iterator.hasNext()) {
				try {
					SmugAlbum currentAlbum = albumMap.get(iterator.next());
					if (currentAlbum != null) {
						smugMug.getImages(this, currentAlbum, 0, true, (String)currentAlbum.get("URL"));
					}
				} catch (UserException e) {
					e.printStackTrace();
				}
			}
		} catch (UserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scheduled by checkUploadData 4000 ms after uploads arrive.
	 */
	public class UploadSync extends TimerTask {
		@Override
		public void run() {
			upload();
		}
	}
	
	/**
	 * Carries powerOn's force flag to sync, where it bypasses the interval checks and the
	 * cached-album test.
	 */
	public class StartSync extends TimerTask {
		boolean force = false;
		public StartSync(boolean forced) {
			force = forced;
		}
		@Override
		public void run() {
			SyncService.log("Timer task...  starting sync...");
			sync(force);
		}
	}
	

	/**
	 * Parameter types used to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection in onCreate.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, 
	    Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Uses the reflected startForeground when onCreate found it, passing the id and notification
	 * through the reused argument array. Otherwise it tries setForeground and posts the
	 * notification directly under the same id.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            log("Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            log("Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
		try {
			Method mSetForeground = getClass().getMethod("setForeground", new Class[] {Boolean.class});
			mSetForeground.invoke(this, true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	    // In the fallback, the notification is shown through the notification manager, so
	    // stopForegroundCompat must cancel it by id.
	    m_notificationManager.notify(id, notification);
	}

	/**
	 * Reverses startForegroundCompat for the given id.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // TRUE asks stopForeground to remove the foreground notification as well as the
	        // foreground state.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            log("Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            log("Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API, cancelling the notification before changing the foreground state.
	    try {
			m_notificationManager.cancel(id);
			Method mSetForeground = getClass().getMethod("setForeground", new Class[] {Boolean.class});
			mSetForeground.invoke(this, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
