/*
 * Screen-saver (daydream) entry point: when dreaming starts, it reads the first stored account,
 * fetches that account's albums and drops the ones SmugAlbumOperations marks as "other". It then
 * launches GalleryActivity as a slideshow. The "dreamscope" and "dreamalbum" preferences written
 * by DreamSettingsActivity decide whether one album or all of them are shown. Below API 23,
 * stopping the dream sends a local broadcast asking the gallery to stop its slideshow.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "Convert2Diamond"})
@SuppressLint("NewApi")
public class DreamService extends android.service.dreams.DreamService {
    public void onDreamingStarted () {
        super.onDreamingStarted ();
        // From API 23 on, the dream ends at once: a wake lock that turns the screen on is held
        // around finish(), and the code below still launches the gallery activity. Before API 23
        // the dream window stays up, bright, full screen, transparent and non-interactive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) this.getSystemService (Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DreamLock");
            wakeLock.acquire ();
            finish ();
            wakeLock.release ();
        } else {
            setScreenBright (true);
            setInteractive (false);
            setFullscreen (true);
            getWindow ().setBackgroundDrawableResource (android.R.color.transparent);
        }
        try {
            Context context = getBaseContext ();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
            FileInputStream fis = SDKHelper.openFileInput (this, AccountFile.FILENAME);
            // Only the first account in the file is used; an empty list throws, the catch below
            // logs it, and no slideshow starts.
            Account account = AccountFile.read (fis).get (0);
            SmugMug smugMug = SmugMug.getInstance (this, account);
            SmugAlbum[] albums = smugMug.getAlbums (DreamService.this, 0, false);
            List<SmugAlbum> basic = new ArrayList<SmugAlbum>();
            for (SmugAlbum album : albums) {
                if (SmugAlbumOperations.isOtherAlbum (album) == false) {
                    basic.add (album);
                }
            }
            albums = new SmugAlbum[basic.size ()];
            basic.toArray (albums);
            Intent intent = new Intent ();
            intent.putExtra ("slideshow", true);
            // Scope 1 means a single album. A stored id that is missing or no longer matches falls
            // back to the first album: with albums A and B and a stale id, A is shown. With no
            // albums at all, nothing is launched.
            if (prefs.getInt("dreamscope", 0) > 0) {
                String id = prefs.getString("dreamalbum", null);
                SmugAlbum album = null;
                for (int i = 0; i < albums.length; i++) {
                    SmugAlbum salbum = albums[i];
                    if (salbum.get ("id").equals (id)) {
                        album = salbum;
                        break;
                    }
                }
                if (album == null) {
                    if (albums.length > 0)
                        album = albums [0];
                    else {
                        return;
                    }
                }
                intent.putExtra ("album", album);
            }
            else {
                // Scope 0 saves the whole filtered list for GalleryActivity and passes a
                // placeholder album whose id is "slideshow", together with the multiSlideshow
                // flag.
                GalleryActivity.storeSlideshowAlbums(this, albums);
                SmugAlbum salbum = new SmugAlbum ();
                salbum.put ("id", "slideshow");
                intent.putExtra ("album", salbum);
                intent.putExtra ("multiSlideshow", true);
            }
            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass (DreamService.this, GalleryActivity.class);
            intent.putExtra ("account", smugMug.getAccount ());
            intent.putExtra ("selection", 0);
            startActivity (intent);
        } catch (Throwable e) {
            SmugMug.log ("", e);
        }
    }

    public void onDreamingStopped () {
        // The stop broadcast goes out only below API 23, the only case where the dream stays on
        // screen after starting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent("com.bravazo.shutterfolio.GalleryActivity.STOP_SLIDESHOW");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            super.onDreamingStopped();
        }
    }

}
