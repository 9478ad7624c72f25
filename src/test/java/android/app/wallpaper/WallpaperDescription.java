package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its methods; on
 * SDK 35 it is missing and WallpaperManager cannot load. This empty class lets it load.
 */
public final class WallpaperDescription {
}
