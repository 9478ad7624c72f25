/*
 * Keeps an ongoing foreground notification in step with a cast session. On creation it registers
 * an inner Listener with CastActivity; status updates from a GalleryActivity rebuild the
 * notification from the remote media's metadata while casting, and a disconnect stops the service.
 * The notification image is the first metadata image, downloaded on a background thread and cached
 * as a single URL and bitmap pair, so repeated updates for the same image build at once.
 * Notification buttons send intents back to this service, where onStartCommand acts on ACTION_STOP
 * by ending the cast and stopping itself; onDestroy cancels the notification, unregisters the
 * listener and drops the cache.
 */
package com.bravazo.shutterfolio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.InputStream;
import java.net.URL;

public class CastNotificationService extends Service {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.bravazo.shutterfolio.action.toggleplayback";
    public static final String ACTION_STOP = "com.bravazo.shutterfolio.action.stop";

    private Listener mListener;
    private Notification mNotification;
    /**
     * One fixed ID is used by startForeground and by cancel, so each rebuild replaces the same
     * notification and removal finds it.
     */
    private static int NOTIFICATION_ID = 21346;
    /**
     * Set once in the constructor; it decides whether build adds the buttons and whether a stop
     * request is acted on.
     */
    boolean mIsIcsOrAbove = false;

    /**
     * Last downloaded image and its URL, written together by the download thread and reused when
     * an update carries the same URL.
     */
    private Uri mCacheUrl = null;
    private Bitmap mCacheBitmap = null;

    public CastNotificationService () {
        mIsIcsOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SmugMug.log("CastNotificationService - onCreate");
        mListener = new Listener();
        CastActivity.addCastListener(mListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SmugMug.log("CastNotificationService - onStartCommand");
        // The intent can be null when the system restarts the sticky service, so only a present
        // intent is checked.
        if (intent != null) {
            String action = intent.getAction();

            SmugMug.log("CastNotificationService - onStartCommand: action: " + action);
            // Only the stop action is handled here, and only on the same versions where build
            // wires the buttons.
            if (ACTION_STOP.equals(action) && mIsIcsOrAbove) {
                stopApplication();

            }
        }
        // Asks the system to restart the service after it is killed, in the compatibility form
        // that does not promise a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    private void setupNotification(final GalleryActivity activity, final MediaInfo info) {
        SmugMug.log("CastNotificationService - setupNotification: " + info);
        // With no remote media the current notification is left unchanged.
        if (info == null) {
            return;
        }

        try {
            MediaMetadata mm = info.getMetadata();
            Uri uri = null;
            // Any failure while reading the metadata is caught by the outer catch, which leaves
            // the notification as it was.
            if (!mm.getImages().isEmpty()) {
                uri = mm.getImages().get(0).getUrl();
            }

            // no image or already cached: build right away, otherwise load the image in the background
            if (uri == null || uri.equals(mCacheUrl)) {
                // With no image the app icon is decoded from resources; a cache hit reuses the
                // stored bitmap without a network call.
                Bitmap bitmap = (uri == null) ? BitmapFactory.decodeResource(getResources(), R.drawable.icon) : mCacheBitmap;
                build(activity, info, bitmap);
                startForeground(NOTIFICATION_ID, mNotification);
                return;
            }
            // The download runs off the calling thread; the notification goes up only once the
            // image has arrived.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL imgUrl = null;
                    try {
                        MediaMetadata mm = info.getMetadata();
                        Uri uri = mm.getImages().get(0).getUrl();
                        imgUrl = new URL(uri.toString());
                        InputStream in = imgUrl.openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // The cache is updated before building, so a later update for the same URL
                        // takes the immediate path above.
                        mCacheUrl = uri;
                        mCacheBitmap = bitmap;
                        build(activity, info, bitmap);
                        startForeground(NOTIFICATION_ID, mNotification);
                    } catch (Throwable e) {
                        // On any failure this call builds no notification and the cache keeps its
                        // previous entry.
                        SmugMug.log("CastNotificationService - setIcon(): Failed to load the image with url: " + imgUrl + " due to network issues, using the default one", e);
                    }
                }
            }).start();
        } catch (Throwable e) {
        }
    }

    private void removeNotification() {
        SmugMug.log("CastNotificationService - removeNotification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The callback object handed to CastActivity; it forwards status updates and stops the service
     * on disconnect, which leads to onDestroy's cleanup.
     */
    public class Listener {

        public void onApplicationDisconnected(int errorCode) {
            SmugMug.log("CastNotificationService - onApplicationDisconnected");
            CastNotificationService.this.stopSelf();
        }

        public void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity) {
            CastNotificationService.this.onRemoteMediaPlayerStatusUpdated(activity);
        }
    }

    private void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity) {
        try {
            // Updates received while not casting change nothing.
            if (CastActivity.isCasting()) {
                setupNotification(activity, CastActivity.getRemoteMediaInformation());
            }
        } catch (Throwable e) {
            SmugMug.log("CastNotificationService - Failed to update the playback status due to network issues", e);
        }
    }

    @Override
    public void onDestroy() {
        SmugMug.log("CastNotificationService - onDestroy");
        removeNotification();
        if (mListener != null) {
            // Undoes the registration made in onCreate; clearing the field keeps this from running
            // twice.
            CastActivity.removeCastListener();
            mListener = null;
        }
        mCacheUrl = null;
        mCacheBitmap = null;
    }

    /**
     * Build the RemoteView that will be shown.
     */
    private RemoteViews build(GalleryActivity activity, MediaInfo info, Bitmap bitmap) {
        SmugMug.log("CastNotificationService - build: hasGallery: " + (activity != null));
        // Tapping reopens GalleryActivity; SINGLE_TOP lets an instance already on top receive the
        // intent instead of stacking a new one.
        Intent contentIntent = new Intent(this, GalleryActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        // Gallery state such as album, selection and filters is carried only when the update came
        // from a known activity.
        if (activity != null) {
            contentIntent.putExtra("casting", true);
            contentIntent.putExtra("account", activity.getSmugMug().getAccount());
            contentIntent.putExtra("album", activity.getSmugAlbum());
            contentIntent.putExtra("selection", activity.getCastSelection());
            contentIntent.putExtra("filter", activity.getRatingFilter());
            contentIntent.putExtra("tagFilter", activity.getTagFilter());
        }
        // CANCEL_CURRENT replaces any earlier pending intent with the same request, so the fresh
        // extras take effect.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.cast_notification);

        if (mIsIcsOrAbove) {
            addPendingIntents(rv);
        }
        // A null bitmap, such as from a failed decode, leaves the layout's own image in place.
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.iconView, bitmap);
        }

        // read notification title and other values from cast metadata
        String title = info.getMetadata().getString(MediaMetadata.KEY_TITLE);
        // A blank title such as "  " trims to empty and falls back to the app name.
        if (title == null || title.trim().equals("")) {
            rv.setTextViewText(R.id.titleView, "ShutterFolio");
        } else {
            rv.setTextViewText(R.id.titleView, title);
        }

        String castingTo = getResources().getString(R.string.casting_to_device, CastActivity.getDeviceName());
        rv.setTextViewText(R.id.subTitleView, castingTo);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContent(rv)
                .setAutoCancel(false)
                .setOngoing(true);

        // Without an activity the notification has no tap action.
        if (activity != null) builder = builder.setContentIntent(resultPendingIntent);
        mNotification = builder.build();

        mNotification.contentView = rv;

        return rv;
    }

    /**
     * Adding required pending intents
     *
     * @param rv   The remoteView to which the pending intents will be
     *             added to
     */
    private void addPendingIntents(RemoteViews rv) {
        MediaInfo info = CastActivity.getRemoteMediaInformation();
        if (info != null) {
            // Only "video/mp4" media gets play and pause buttons; other content types hide both.
            if ("video/mp4".equals(info.getContentType())) {
                // if it is a video, set up the toggle-playback button
                Intent playbackIntent = new Intent(getApplicationContext(), CastNotificationService.class);
                playbackIntent.setPackage(getPackageName());
                playbackIntent.setAction(ACTION_TOGGLE_PLAYBACK);
                // Toggle and stop share request code 0 but differ in action, so they remain
                // separate pending intents.
                PendingIntent playbackPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                rv.setOnClickPendingIntent(R.id.pauseView, playbackPendingIntent);
                rv.setOnClickPendingIntent(R.id.playView, playbackPendingIntent);

                // Shows pause while the remote player is playing and play otherwise, so exactly
                // one of the two is visible.
                if (CastActivity.isPlaying()) {
                    rv.setViewVisibility(R.id.pauseView, View.VISIBLE);
                    rv.setViewVisibility(R.id.playView, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.pauseView, View.GONE);
                    rv.setViewVisibility(R.id.playView, View.VISIBLE);
                }
            } else {
                rv.setViewVisibility(R.id.pauseView, View.GONE);
                rv.setViewVisibility(R.id.playView, View.GONE);
            }
        }

        // The stop button is wired even when no remote media information is available.
        Intent stopIntent = new Intent(getApplicationContext(), CastNotificationService.class);
        stopIntent.setPackage(getPackageName());
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rv.setOnClickPendingIntent(R.id.removeView, stopPendingIntent);
    }

    /**
     * Ends the cast session and stops the service.
     */
    private void stopApplication() {
        try {
            SmugMug.log("CastNotificationService - Calling stopApplication");
            CastActivity.destroyCast(this);
        } catch (Exception e) {
            SmugMug.log("Failed to disconnect application", e);
        }
        // Runs even if ending the cast threw, so the service always stops.
        stopSelf();
    }
}
