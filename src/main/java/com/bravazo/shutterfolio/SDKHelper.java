/*
 * Static helpers that gate platform features on the SDK level and resolve where the app stores its
 * data. Many of them reach newer APIs through reflection, so a missing method or field just yields
 * a default or does nothing. getDataDirectoryProperty turns the stored "storageLocation"
 * preference into the root of a storage volume, and getStorageLocation and getDownloadDirectory
 * build on it. The file-name and session helpers read the "currentUser" preference and, when it is
 * set, suffix names and keys with the URL-encoded user, so each account keeps separate values.
 * Preference writes in this class go through commit.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SDKHelper {
    /**
     * SDK level parsed from the legacy string field; most version checks below compare against it,
     * while a few read Build.VERSION.SDK_INT directly.
     */
    public static int VERSION = Integer.valueOf(Build.VERSION.SDK);

    public static String getAppId() {
        // The package literal does not end in "free", so this yields "shutterfolio"; the id is
        // appended to prefixes ending in "com.bravazo." to form the app's folder name.
        return ("com.bravazo.shutterfolio".endsWith("free")) ? "shutterfolio.free" : "shutterfolio";
    }

    public static int scaleToDPI(Context context, int size) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);
        // Converts density-independent units to pixels against the 160 dpi baseline and truncates
        // toward zero: 10 at 480 dpi gives 10 * 3 = 30, and 10 at 240 dpi gives 15.
        return (int) (size * (dis.densityDpi / 160f));
    }

    public static String getDefaultDataDirectory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "targetSDK23" flag makes the app's own external files directory the base, instead of
        // the fixed path under the external storage root.
        if (prefs.getBoolean("targetSDK23", false)) {
            File storage = context.getExternalFilesDir(null);
            if (storage != null) {
                String path = storage.getAbsolutePath();
                // Cuts the path just before the first "com.bravazo" so the caller can append an
                // app id; if that text is absent, indexOf returns -1 and substring throws.
                int index = path.indexOf("com.bravazo");

                return path.substring(0, index) + "com.bravazo.";
            }
        }
        // Used when the flag is unset or no external files directory exists; the result ends in
        // "com.bravazo." so the app id can be appended.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bravazo.";

    }

    public static boolean isWIFI(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Ethernet counts as Wi-Fi here; no active network gives false.
        return (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    public static boolean isPluggedIn(Context context) {
        // With a null receiver this only reads the last sticky battery broadcast and registers
        // nothing.
        int plugged = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(
                BatteryManager.EXTRA_PLUGGED, -1);

        // A missing EXTRA_PLUGGED value, read as the -1 default, is treated as plugged in.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == -1);
    }

    public static void commit(SharedPreferences.Editor editor) {
        try {
            // Prefers apply(), which writes to disk asynchronously, and falls back to the
            // synchronous commit() if apply cannot be found or invoked; if both fail the error is
            // only logged and the caller is not told.
            Method m = SharedPreferences.Editor.class.getMethod("apply");
            if (m != null)
                m.invoke(editor);
        } catch (Throwable e) {
            try {
                Method m = SharedPreferences.Editor.class.getMethod("commit");
                if (m != null)
                    m.invoke(editor);
            } catch (Throwable e1) {
                SmugMug.log("", e1);
            }
        }
    }

    public static String getDownloadDirectory(Context context) {
        String location = getDataDirectoryProperty(context);
        // A stored location outside the primary external storage is used for downloads only before
        // KitKat, and only if that location already exists.
        if (!location.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            File f = new File(location);
            if (f.exists() && VERSION < Build.VERSION_CODES.KITKAT)
                return f.getAbsolutePath() + "/download";
        }

        try {
            // Reads Environment.DIRECTORY_DOWNLOADS reflectively and appends it to the external
            // storage root; if the field is absent, the lowercase "/download" fallback below is
            // used.
            Field f = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
            if (f != null) {
                String value = (String) f.get(android.os.Environment.class);
                return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + value;
            }

        } catch (Throwable e) {
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public static boolean supportsWallpaper() {
        // Wallpaper needs API 5 or later and is off in Amazon builds.
        return !Constants.AMAZON && VERSION >= Build.VERSION_CODES.ECLAIR;
    }

    public static void setScrollbarFadingEnabled(WebView webView, boolean p) {
        if (VERSION >= Build.VERSION_CODES.ECLAIR) {
        }
    }

    public static boolean isTablet() {
        // Depends only on the SDK level, not on screen size; the Context overload below checks the
        // screen layout instead.
        return VERSION > Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static int getMaxMemory(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // The memory class is the per-app heap limit in megabytes; 48 is returned when the
            // service is unavailable.
            return am.getMemoryClass();
        }
        return 48;
    }

    public static boolean isHighMemory(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            Method m = ActivityManager.class.getMethod("getMemoryClass");
            Object amount = m.invoke(am);
            // Reads the same memory class through reflection; 48 MB or more counts as high, and
            // any failure counts as low.
            return (Integer) amount >= 48;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static void setHighQuality(BitmapFactory.Options options) {
        try {
            // Sets inPreferQualityOverSpeed when the field exists; otherwise the options are left
            // unchanged.
            Field f = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
            if (f != null) {
                f.set(options, true);
            }
        } catch (Throwable t) {
        }

    }

    public static int getActionBarHeight(Activity activity) {
        int height = 0;
        try {
            // If the activity has no action bar, the call on the null result throws and 0 is
            // returned, as for any other failure.
            Method m = Activity.class.getMethod("getActionBar");
            Object bar = m.invoke(activity);
            m = bar.getClass().getMethod("getHeight");
            height = (Integer) m.invoke(bar);
        } catch (Throwable e) {
        }
        return height;
    }

    @SuppressLint("NewApi")
    public static int getSoftButtonsHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Captured before getRealMetrics overwrites the same metrics object.
            int usableHeight = metrics.heightPixels;
            // Usable height excludes system decorations such as the navigation bar, while
            // getRealMetrics reports the full panel; 1920 real and 1794 usable give 126 pixels of
            // soft buttons.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    public static void lightsOut(AppCompatActivity activity, View view) {
        try {
            // The actionbarLayout view is hidden before the flags are set, so if a later step
            // throws it stays hidden.
            View actionbar = activity.findViewById(R.id.actionbarLayout);
            if (actionbar != null)
                actionbar.setVisibility(View.GONE);

            Method m = View.class.getMethod("setSystemUiVisibility", int.class);
            if (m != null) {
                // Immersive hide-navigation mode is used on KitKat and later except on Amazon
                // devices, where only Fire OS 5 gets it; every other case only dims the system
                // bars with low-profile mode.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Constants.AMAZON_DEVICE) || Constants.AMAZON_DEVICE_FIREOS5) {
                    m.invoke(view, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else
                    m.invoke(view, View.SYSTEM_UI_FLAG_LOW_PROFILE);

            }
        } catch (Throwable e) {
        }
    }

    public static void lightsOn(AppCompatActivity activity, View view) {
        try {
            View actionbar = activity.findViewById(R.id.actionbarLayout);
            if (actionbar != null)
                actionbar.setVisibility(View.VISIBLE);

            Method m = View.class.getMethod("setSystemUiVisibility", int.class);
            if (m != null) {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag lightsOut set.
                m.invoke(view, View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (Throwable e) {
        }
    }

    public static void homeUp(final AppCompatActivity activity) {
        try {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionbar);
            // The toolbar is installed first so that the getSupportActionBar calls below act on
            // it; any failure in this setup is swallowed.
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);

            ((Toolbar) activity.findViewById(R.id.actionbar)).setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The up arrow behaves like the back key rather than navigating to a parent
                    // activity.
                    activity.onBackPressed();
                }
            });
        } catch (Throwable e) {
        }
    }

    public static void invalidateOptionsMenu(Activity activity) {
        try {
            // Looked up on the activity's runtime class, so where the method does not exist this
            // does nothing.
            Method m = activity.getClass().getMethod("invalidateOptionsMenu");
            if (m != null)
                m.invoke(activity);
        } catch (Throwable e) {
        }
    }

    public static boolean getPhotoLatLong(String filename, float[] coords) {
        try {
            // ExifInterface is loaded reflectively; getLatLong fills coords[0] with latitude and
            // coords[1] with longitude, so the array needs at least two elements, and any failure
            // returns false.
            Class<?> c = Class.forName("android.media.ExifInterface");
            Constructor<?> constructor = c.getConstructor(String.class);
            Object o = constructor.newInstance(filename);
            Method m = c.getMethod("getLatLong", float[].class);
            return (boolean) m.invoke(o, coords);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getPhotoOrientation(String filename) {
        try {
            Class<?> c = Class.forName("android.media.ExifInterface");
            Constructor<?> constructor = c.getConstructor(String.class);
            Object o = constructor.newInstance(filename);
            Method m = c.getMethod("getAttribute", String.class);
            // Returns the raw Orientation tag as text, or null when the tag is absent or reading
            // the file fails.
            return (String) m.invoke(o, (Object) "Orientation");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        try {
            String uri = contentUri.toString();
            if (uri != null && uri.startsWith("file://"))
                return contentUri.getPath();
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } catch (Throwable t) {
            SmugMug.log("error getting real path of uri: " + contentUri.toString(), t);
            return contentUri.toString();
        }
    }

    public static Object startActionMode(ThumbnailActivity activity) {
        ActionMode mode = null;
        try {
            // The mode is returned as an Object, or null if starting it throws; callers pass it to
            // invalidateActionMode.
            mode = activity.startSupportActionMode(new MultiSelectActionMode(activity));
        } catch (Throwable t) {

        }
        return mode;
    }

    public static void invalidateActionMode(Object mode) {
        try {
            // A null mode makes getClass throw, which is caught, so invalidating without an active
            // mode does nothing.
            Method method = mode.getClass().getMethod("invalidate");
            if (method != null)
                method.invoke(mode);

        } catch (Throwable t) {

        }
    }


    public static void shrinkTextToFit(float availableWidth, TextView textView, float startingTextSize, float minimumTextSize) {

        CharSequence text = textView.getText();
        float textSize = startingTextSize;

        // Resetting to the starting size first lets a view that an earlier call shrank grow back
        // when its text or width changes.
        textView.setTextSize(startingTextSize);

        final TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;

        // TextUtils.ellipsize returns the same instance when the text fits, so this identity
        // comparison keeps looping while truncation is still needed; each pass shrinks the size by
        // one unit of setTextSize, which is scaled pixels.
        while (text != TextUtils.ellipsize(text, textView.getPaint(), availableWidth, ellipsize)) {
            // Example: start 20, minimum 12, and the text fits at 16, so sizes 19, 18, 17 and 16
            // are tried and the loop ends. If nothing fits, textSize drops to 11, the loop breaks,
            // and the view keeps 12 with ellipsized text.
            if (--textSize < minimumTextSize) {
                break;
            }

            textView.setTextSize(textSize);
        }
    }

    public static boolean isMapsAvailable() {
        boolean mapsSupport = true;
        try {
            // The result depends only on whether the Google Maps add-on class can be loaded;
            // nothing is instantiated.
            Class.forName("com.google.android.maps.MapView");
        } catch (ClassNotFoundException e) {
            mapsSupport = false;
        }

        return mapsSupport;
    }

    public static void maxBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Overrides brightness for this window only; the system brightness setting is untouched.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        activity.getWindow().setAttributes(lp);
    }

    public static void enableOverflowMenu(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // Forcing the private sHasPermanentMenuKey flag to false makes action bars show the
            // overflow button even on devices with a hardware menu key; if the lookup fails, the
            // device default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    public static boolean isNookHD() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File[] getExternalFilesDirs(Context context) {
        // API 19 call; getDataDirectoryProperty reaches it only after its own KitKat check.
        return context.getExternalFilesDirs(null);
    }

    public static String getDataDirectoryProperty(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is computed on every call, even when the preference is set.
        String location = prefs.getString("storageLocation", getDefaultDataDirectory(context));
        if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT) {
            // A location ending in "/Android/data/com.bravazo." is returned unchanged; any other
            // value is mapped to the root of a storage volume.
            if (!location.endsWith("/Android/data/com.bravazo.")) {
                // see if we can find an external storage location
                File files[] = getExternalFilesDirs(context);
                // check to see if current is available
                for (File file : files) {
                    if (file != null) {
                        // First pass: keeps the path up to and including the slash before
                        // "/Android/data", so
                        // "/storage/sdcard1/Android/data/com.bravazo.shutterfolio/files" becomes
                        // "/storage/sdcard1/", and returns the first root that the stored location
                        // starts with.
                        String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
                        if (location.startsWith(path))
                            return path;
                    }
                }
                // Second pass: the first volume root whose path does not contain "emulated".
                for (File file : files) {
                    if (file != null) {
                        String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
                        if (!path.contains("emulated")) {
                            return path;
                        }
                    }
                }
                // Last resort: the root of the final entry, which is also logged; if that entry is
                // null, the stored location is returned unchanged.
                File file = files[files.length - 1];
                if (file != null) {
                    String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
                    SmugMug.log("didn't find " + location + " so returning last ext files path: " + path);
                    return path;
                }
            }
        }
        return location;
    }

    public static String getStorageLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String location = getDataDirectoryProperty(context);
        // The location only decides the prefix and is not itself part of the returned path.
        String prefix = getStorageLocationPrefix(location);
        String user = prefs.getString("currentUser", null);
        if (user != null) {
            // With user "a b" and the prefix set, this gives
            // "/Android/data/com.bravazo.shutterfolio/files/USER_a%20b/".
            return prefix + getAppId() + "/files/USER_" + Uri.encode(user) + "/";
        } else {
            return prefix + getAppId() + "/files/";
        }
    }

    public static String getStorageLocationPrefix(String location) {
        String prefix = "";
        File test = new File(location + getAppId() + "/files/");
        // The prefix is empty when the location already ends with the package folder prefix, or,
        // before KitKat, when the folder location + app id + "/files/" already exists.
        if (!location.endsWith("/Android/data/com.bravazo.") && (VERSION >= Build.VERSION_CODES.KITKAT || !test.exists())) {
            prefix = "/Android/data/com.bravazo.";
        }
        return prefix;
    }

    public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        // The name is built the same way here and in deleteFile, getFileStreamPath and
        // openFileOutput, so all four reach the same file: "cache" with user "a b" becomes
        // "cache_a%20b", and with no current user the bare name is used.
        if (user != null)
            return context.openFileInput(name + "_" + Uri.encode(user));
        else
            return context.openFileInput(name);
    }


    public static boolean deleteFile(Context context, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user != null)
            return context.deleteFile(name + "_" + Uri.encode(user));
        else
            return context.deleteFile(name);
    }


    public static File getFileStreamPath(Context context, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        File file;
        if (user != null)
            file = context.getFileStreamPath(name + "_" + Uri.encode(user));
        else
            file = context.getFileStreamPath(name);

        return file;
    }

    public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user != null)
            return context.openFileOutput(name + "_" + Uri.encode(user), mode);
        else
            return context.openFileOutput(name, mode);
    }

    public static void deleteSessionTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null) {
            SharedPreferences.Editor edit = prefs.edit();
            // The key must match setSessionTime and getSessionTime: "sessiontime", or
            // "sessiontime_" plus the encoded user.
            edit.remove("sessiontime");
            SDKHelper.commit(edit);
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("sessiontime_" + Uri.encode(user));
            SDKHelper.commit(edit);
        }
    }

    public static void setSessionTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("sessiontime", System.currentTimeMillis());
            SDKHelper.commit(edit);
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("sessiontime_" + Uri.encode(user), System.currentTimeMillis());
            SDKHelper.commit(edit);
        }
    }


    public static long getSessionTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null) {
            // Returns 0 when no session time was stored for the current user.
            return prefs.getLong("sessiontime", 0);
        } else {
            return prefs.getLong("sessiontime_" + Uri.encode(user), 0);
        }
    }

    public static String getSessionString(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null) {
            return prefs.getString(key, null);
        } else {
            // Per-user keys get the encoded user appended, matching setSessionString; a key that
            // is not stored yields null.
            return prefs.getString(key + "_" + Uri.encode(user), null);
        }
    }

    public static void setSessionString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            SDKHelper.commit(edit);
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key + "_" + Uri.encode(user), value);
            SDKHelper.commit(edit);
        }
    }

    public static boolean isTV(Context context) {
        // Amazon TV builds rely on the constant alone; on other builds the isTelevision resource
        // decides, with 1 meaning television.
        return Constants.AMAZON_TV || isAndroidTV(context);
    }

    public static boolean isAndroidTV(Context context) {
        if (!Constants.AMAZON_TV) {
            return (context.getResources().getInteger(R.integer.isTelevision) == 1);
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean setFastScrollThumbColor(AbsListView listView, int color) {
        try {
            Field f;
            // The private field names differ by release: mFastScroll from Lollipop and
            // mFastScroller before; the thumb is an ImageView from KitKat and a Drawable earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                f = AbsListView.class.getDeclaredField("mFastScroll");
            else
                f = AbsListView.class.getDeclaredField("mFastScroller");
            f.setAccessible(true);
            Object o = f.get(listView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // f.getType() is the declared class of the scroller field, and its private thumb
                // field is then read from the scroller object.
                f = f.getType().getDeclaredField("mThumbImage");
                f.setAccessible(true);
                ImageView iv = (ImageView) f.get(o);
                iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                f = f.getType().getDeclaredField("mThumbDrawable");
                f.setAccessible(true);
                Drawable drawable = (Drawable) f.get(o);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            // Returns true only when every step succeeds; a list without a fast scroller or a
            // field that is not found ends in the catch and returns false.
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    public static void setPrivateWindow(Activity activity) {
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
