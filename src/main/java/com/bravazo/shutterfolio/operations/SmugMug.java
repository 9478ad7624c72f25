/*
 * Keeps one shared object per account that loads photo-service data and caches it at several
 * levels. Album, shared-site, contact, contact-album, image and search lists are served from
 * gzipped JSON files in app-private storage when present. Otherwise they are fetched after a
 * login, retried once after an invalid-session error, and written back to those files. Image lists
 * are also held in a soft-reference map keyed by album id. Image and icon bitmaps are downloaded
 * into per-album directories, decoded, optionally squared, scaled or given rounded corners, and
 * then kept in memory caches. ensureSpace frees disk by deleting images of the least recently
 * touched albums, judged by the modification times of their list files.
 */
package com.bravazo.shutterfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.ThumbnailActivity;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugComment;
import com.bravazo.shutterfolio.data.SmugEXIF;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.data.SmugStatistics;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.ImageCache;
import com.bravazo.shutterfolio.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugMug {
	/**
	 * Base names of the gzipped JSON cache files. The contact-albums name is suffixed with a
	 * contact lookup id, and the images names with "_" plus an album id (album "42" uses
	 * "IMAGES_42").
	 */
	public static final String FILE_ALBUMS = "ALBUMS";
	public static final String FILE_CONTACTS = "CONTACTLIST";
	public static final String FILE_CONTACTALBUMS = "CONTACT_";
	public static final String FILE_SITES = "SITES";
	public static final String FILE_IMAGES = "IMAGES";
	public static final String CONTACT_IMAGES = "CONTACT_IMAGES";
	/**
	 * Fill colour of the mask drawn in getRoundedCornerBitmap. With the SRC_IN transfer mode only
	 * the mask's full opacity matters; its RGB never reaches the output.
	 */
	static final int color = 0xff424242;
	/**
	 * Preallocated bounds reused by getRoundedCornerBitmap whenever the squared bitmap is exactly
	 * 50 pixels wide, so that size needs no new Rect or RectF.
	 */
	static final Rect rect50 = new Rect(0, 0, 50, 50);
	static final RectF rectF50 = new RectF(rect50);
	/**
	 * Singleton managed by getInstance. It is replaced whenever a different account is requested,
	 * and the replacement starts with empty in-memory caches.
	 */
	private static SmugMug INSTANCE = null;
	/**
	 * Character limit of m_logBuilder. Once the buffer is longer than this, the next log call
	 * discards it and starts a new one.
	 */
	private static final int LOG_SIZE = 131072;
	/**
	 * Accumulates log text only when both DEBUG and DEBUG_EMAIL are set. It is static, so all
	 * instances share it.
	 */
	public static StringBuilder m_logBuilder = new StringBuilder();

	private Account m_account = null;
	private Context m_context = null;
	private JSONArray m_albums = null;
	/**
	 * Parsed image lists keyed by album id, or by the search album's id for search. The garbage
	 * collector may clear a soft reference under memory pressure, and a cleared entry is treated
	 * as a miss. getImages, getContactImages and search all read and write this one key space.
	 */
	private HashMap<String, SoftReference<List<SmugImage>>> m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
	public ImageCache m_bitmaps = new ImageCache();
	/**
	 * Access-ordered map (third constructor argument true), so each get moves an entry to the end.
	 * removeEldestEntry then evicts the least recently used bitmap as soon as a put raises the
	 * size to 76, capping the map at 75 entries.
	 */
	public LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 75;
		}
	};
	/**
	 * Strong reference to the most recently returned image list. While a list is held here, its
	 * soft reference in m_images cannot be cleared.
	 */
	private List<SmugImage> m_lastUsed = null;

	/**
	 * Drops every cached bitmap by installing a fresh 75-entry LRU map and clearing m_bitmaps. The
	 * image lists in m_images are kept. Any error is swallowed.
	 */
	public void cleanup() {
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}
			};
			m_bitmaps.clear();
		} catch (Throwable t) {
		}
	}

	/**
	 * Resets the album bitmap map and removes every image-list entry, so the next list request
	 * reads the file cache or the network.
	 */
	public void clearImageListCache() {
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}
			};
			// Iterates over a snapshot array of the keys, so removing entries does not invalidate
			// the iteration.
			Object keys[] = m_images.keySet().toArray();
			for (Object key : keys) {
				SoftReference<List<SmugImage>> ref = m_images.get((String) key);
				if (ref != null) {
					m_images.remove((String) key);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Creates the instance on first use, or when the stored account's compareTo against the
	 * requested one is non-zero. Otherwise the existing instance and its caches are returned.
	 */
	public static SmugMug getInstance(Context context, Account account) {
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0)
			INSTANCE = new SmugMug(context, account);
		return INSTANCE;
	}

	/**
	 * Writes to the platform log only when DEBUG is set. With DEBUG_EMAIL the line is also
	 * appended to m_logBuilder, and a buffer already over LOG_SIZE is discarded first. Any
	 * exception is swallowed so logging never disturbs the caller.
	 */
	public static void log(String logline) {
		try {
			if (Constants.DEBUG) {
				if (Constants.DEBUG_EMAIL) {
					if (m_logBuilder.length() > LOG_SIZE)
						m_logBuilder = new StringBuilder();
					Log.i("shutterfolio", logline);
					m_logBuilder.append(logline + "\n");
				} else
					Log.i("shutterfolio", logline);
			}
		} catch (Throwable t) {
		}
	}

	public static void log(String logline, Throwable t) {
		try {
			if (Constants.DEBUG) {
				if (Constants.DEBUG_EMAIL) {
					if (m_logBuilder.length() > LOG_SIZE)
						m_logBuilder = new StringBuilder();
					// Renders the stack trace into a string so it can be stored in m_logBuilder as
					// well as logged.
					final StringWriter result = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(result);
					t.printStackTrace(printWriter);
					m_logBuilder.append(logline + "\n" + result.toString() + "\n");
					Log.i("shutterfolio", logline + "\n" + result.toString() + "\n");
				} else
					Log.i("shutterfolio", logline, t);
			}
		} catch (Throwable r) {
		}
	}

	/**
	 * Preloads the album list from the gzipped FILE_ALBUMS file into m_albums. A missing file
	 * leaves m_albums null, so the first getAlbums call fetches from the network. Any other read
	 * or parse failure deletes the file, so bad cached data is not parsed again.
	 */
	SmugMug(Context context, Account account) {
		m_account = account;
		m_context = context;
		try {
			long t1 = System.currentTimeMillis();
			FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
			// The whole decompressed file is copied into memory before parsing. bos.toString uses
			// the platform default charset, matching the getBytes call used when the file is
			// written.
			BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(fis), 8192);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedOutputStream bout = new BufferedOutputStream(bos, 8192);
			while (true) {
				int bytesread = bis.read(buffer);
				if (bytesread == -1)
					break;
				bout.write(buffer, 0, bytesread);
			}
			bout.flush();
			long t2 = System.currentTimeMillis();
			String output = bos.toString();
			m_albums = new JSONArray(output);
			long t3 = System.currentTimeMillis();
			long t1tot2 = t2 - t1;
			long t2tot3 = t3 - t2;
			long t1tot3 = t3 - t1;
			// t1tot2 is the time spent reading and decompressing, t2tot3 the time spent parsing
			// JSON.
			Log.i("shutterfolio", "album file loaded. " + t1tot2 + "ms to read file. " + t2tot3 + "ms to parse it.  Total: " + t1tot3);
			bis.close();
			fis.close();
			bout.close();
			bos.close();
		} catch (FileNotFoundException e) {
		} catch (Throwable e) {
			e.printStackTrace();
			SDKHelper.deleteFile(m_context, FILE_ALBUMS);
		}
	}

	public Account getAccount() {
		return m_account;
	}

	/**
	 * Logs in for this account with no invalid-session retry; errors reach the caller.
	 */
	public void login(Context context) throws UserException {
		SmugBasicOperations.login(context, m_account, null);
	}

	/**
	 * Convenience form that sorts the result and applies the album-type filter, as for a non-sync
	 * call.
	 */
	public SmugAlbum[] getAlbums(Context context, int cacheTime, boolean refresh) throws UserException {
		return getAlbums(context, cacheTime, refresh, true, false);
	}

	/**
	 * Returns the visible albums. The cached JSON array is refreshed from the network only when
	 * none is loaded or refresh is true. Each entry is then converted, filtered by the preferences
	 * and ordered, either as the preferences ask or by newest update. The contacts pseudo-album is
	 * put first in the default order.
	 */
	public SmugAlbum[] getAlbums(Context context, int cacheTime, boolean refresh, boolean sort, boolean sync) throws UserException {
		if (Constants.DEBUG)
			log("Brain - get albums: " + refresh);
		if (m_albums == null || refresh) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				// get_old is tried first. get is used only when get_old returns an empty array; a
				// null result is not retried.
				m_albums = SmugAlbumOperations.get_old(context, this, SDKHelper.getSessionString(context, "authuser"));
				if (m_albums != null && m_albums.length() == 0)
					m_albums = SmugAlbumOperations.get(context, this, SDKHelper.getSessionString(context, "authuser"));
			} catch (UserException ue) {
				// On an invalid-session error the stored session time is deleted, then login and
				// fetch run exactly once more. A second failure, or any other error, propagates.
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					m_albums = SmugAlbumOperations.get_old(context, this, SDKHelper.getSessionString(context, "authuser"));
					if (m_albums != null && m_albums.length() == 0)
						m_albums = SmugAlbumOperations.get(context, this, SDKHelper.getSessionString(context, "authuser"));
				} else
					throw ue;
			}
			// Saves the fresh list for the next start. Write failures are only logged, so the
			// caller still gets the albums.
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_ALBUMS, Context.MODE_PRIVATE);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(m_albums.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing albums file?", e);
			} catch (Throwable e) {
				log("Problem while writing albums file?", e);
			}
		}
		SmugAlbum[] albumArray = null;
		try {
			List<SmugAlbum> list = new ArrayList<SmugAlbum>();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The contacts pseudo-album is added before the real albums. It is included unless the
			// exploreContacts preference is false, which defaults to true.
			if (preferences.getBoolean("exploreContacts", true)) {
				list.add(SmugAlbumOperations.getContactPhotos(context));
			}
			boolean allowGoogle = preferences.getBoolean("showGoogle", true);
			for (int ii = 0; ii < m_albums.length(); ii++) {
				SmugAlbum smugAlbum = SmugAlbumOperations.fromJSON(this, m_albums.getJSONObject(ii));
				String url = (String) smugAlbum.get("URL");
				String id = (String) smugAlbum.get("id");
				// Albums with no URL, or with the one excluded URL, are dropped before any other
				// filter.
				if (url != null && !url.equals("https://picasaweb.google.com/data")) {
					boolean hideAlbum = false;
					// Per-album hiding uses a boolean preference named "a" plus the album id
					// ("a123" for album 123). It only applies while hideAlbums is true, which it
					// is by default.
					if (preferences.getBoolean("hideAlbums", true)) {
						if (preferences.getBoolean("a" + id, false)) {
							hideAlbum = true;
						}
					}
					// Sync callers get every album type. Otherwise, when the allowGoogle
					// preference flag is off, the four listed album types are hidden, compared
					// case-insensitively.
					if (!sync && !allowGoogle) {
						String albumType = (String) smugAlbum.get("albumType");
						if (albumType != null && ("buzz".equalsIgnoreCase(albumType) || "blogger".equalsIgnoreCase(albumType) || "profilephotos".equalsIgnoreCase(albumType) || "scrapbook".equalsIgnoreCase(albumType))) {
							hideAlbum = true;
						}
					}
					if (!hideAlbum)
						list.add(smugAlbum);
				}
			}
			albumArray = new SmugAlbum[list.size()];
			list.toArray(albumArray);
		} catch (JSONException e) {
			log("Problem getting JSON album?", e);
		}
		// sortAZ sorts by the albums' natural order, reversed if reverseSort is also set.
		// reverseSort alone reverses the filtered order. With neither set, the update-time sort
		// below runs.
		if (sort) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean sortAZ = preferences.getBoolean("sortAZ", false);
			boolean reverseSort = preferences.getBoolean("reverseSort", false);
			if (sortAZ) {
				List<SmugAlbum> ret = new ArrayList<SmugAlbum>(Arrays.asList(albumArray));
				Collections.sort(ret);
				if (reverseSort)
					Collections.reverse(ret);
				// toArray fills the existing albumArray because the list has the same length, so
				// no new array is created.
				return ret.toArray(albumArray);
			} else if (reverseSort) {
				List<SmugAlbum> ret = new ArrayList<SmugAlbum>(Arrays.asList(albumArray));
				Collections.reverse(ret);
				return ret.toArray(albumArray);
			}
		}
		// Default order: by last update, with the contacts album kept at the top
		List<SmugAlbum> ret = new ArrayList<SmugAlbum>(Arrays.asList(albumArray));
		Collections.sort(ret, new Comparator<SmugAlbum>() {
			@Override
			public int compare(SmugAlbum first, SmugAlbum second) {
				int ret = 1;
				// The CONTACTS album compares as greater than any other album, so it lands last in
				// the ascending sort and first after the reverse below.
				if (first.get("id") == "CONTACTS") {
					ret = 1;
				} else if (second.get("id") == "CONTACTS") {
					ret = -1;
				} else {
					// A timestamp containing 'Z' is cut at its last ':'. For example
					// "YYYY-MM-DDThh:mm:ssZ" becomes "YYYY-MM-DDThh:mm", so albums updated in the
					// same minute tie.
					String firstUpdated = (String) first.get("LastUpdated");
					String secondUpdated = (String) second.get("LastUpdated");
					if (firstUpdated != null) {
						int index = firstUpdated.lastIndexOf(':');
						if (index != -1) {
							int index2 = firstUpdated.lastIndexOf('Z');
							if (index2 != -1)
								firstUpdated = firstUpdated.substring(0, index);
						}
					}
					if (secondUpdated != null) {
						int index = secondUpdated.lastIndexOf(':');
						if (index != -1) {
							int index2 = secondUpdated.lastIndexOf('Z');
							if (index2 != -1)
								secondUpdated = secondUpdated.substring(0, index);
						}
					}
					// Both timestamps are compared as strings, which matches time order for
					// equal-length ISO-style values. Ties fall back to the reversed natural order,
					// so after the final reverse tied albums appear in natural order.
					if (firstUpdated != null && secondUpdated != null) {
						ret = firstUpdated.compareTo(secondUpdated);
						if (ret == 0)
							ret = second.compareTo(first);
					} else if (firstUpdated != null)
						ret = -1;
					else if (secondUpdated == null)
						ret = second.compareTo(first);
				}
				return ret;
			}
		});
		// Turns the ascending order into: CONTACTS first, then albums with no LastUpdated, then
		// the newest to the oldest update.
		Collections.reverse(ret);
		albumArray = ret.toArray(albumArray);
		return albumArray;
	}

	/**
	 * Returns shared sites, using the gzipped FILE_SITES cache unless force is true. Otherwise it
	 * logs in and fetches, with one retry after an invalid session. Each entry is flagged as a
	 * contact album and may be filtered by album type. Only sortAZ is applied; there is no reverse
	 * option here.
	 */
	public SmugAlbum[] getSharedSites(Context context, boolean force) throws UserException {
		JSONArray sites = null;
		if (!force) {
			try {
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_SITES);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				String output = os.toString();
				sites = new JSONArray(output);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				// A cache file that cannot be read or parsed is deleted, so the next call fetches
				// fresh data.
				SDKHelper.deleteFile(m_context, FILE_SITES);
			}
		}
		if (sites == null) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				sites = SmugAlbumOperations.getSharedSites(this);
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					sites = SmugAlbumOperations.getSharedSites(this);
				} else {
					throw ue;
				}
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_SITES, Context.MODE_PRIVATE);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(sites.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing sites file?", e);
			} catch (Throwable e) {
				log("Problem while writing sites file?", e);
			}
		}
		SmugAlbum[] albumArray = null;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean allowGoogle = preferences.getBoolean("showGoogle", true);
			List<SmugAlbum> list = new ArrayList<SmugAlbum>();
			for (int ii = 0; ii < sites.length(); ii++) {
				boolean hide = false;
				SmugAlbum smugAlbum = SmugAlbumOperations.fromContactJSON(this, sites.getJSONObject(ii));
				// The "contact" flag marks these entries as belonging to another user rather than
				// this account.
				smugAlbum.put("contact", true);
				if (!allowGoogle) {
					String albumType = (String) smugAlbum.get("albumType");
					if (albumType != null && ("buzz".equalsIgnoreCase(albumType) || "blogger".equalsIgnoreCase(albumType) || "profilephotos".equalsIgnoreCase(albumType) || "scrapbook".equalsIgnoreCase(albumType))) {
						hide = true;
					}
				}
				if (!hide)
					list.add(smugAlbum);
			}
			albumArray = new SmugAlbum[list.size()];
			list.toArray(albumArray);
		} catch (Throwable e) {
			log("Problem getting JSON contact?", e);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("sortAZ", false)) {
			List<SmugAlbum> ret = new ArrayList<SmugAlbum>(Arrays.asList(albumArray));
			Collections.sort(ret);
			albumArray = ret.toArray(albumArray);
		}
		return albumArray;
	}

	/**
	 * Same cache-then-fetch flow as getAlbums, but one cache file per contact (FILE_CONTACTALBUMS
	 * plus the lookup id, such as "CONTACT_abc"). There is no in-memory copy. Each album is tagged
	 * with the contact's id under "User" and flagged as a contact album.
	 */
	public SmugAlbum[] getContactAlbums(Context context, String contactLookupID, boolean force) throws UserException {
		JSONArray albums = null;
		if (!force) {
			try {
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + contactLookupID);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				String output = os.toString();
				albums = new JSONArray(output);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + contactLookupID);
			}
		}
		if (albums == null) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				// The contact's lookup id takes the place of the signed-in user's id used by
				// getAlbums.
				albums = SmugAlbumOperations.get_old(context, this, contactLookupID);
				if (albums != null && albums.length() == 0)
					albums = SmugAlbumOperations.get(context, this, contactLookupID);
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					albums = SmugAlbumOperations.get_old(context, this, contactLookupID);
					if (albums != null && albums.length() == 0)
						albums = SmugAlbumOperations.get(context, this, contactLookupID);
				} else
					throw ue;
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + contactLookupID, Context.MODE_PRIVATE);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(albums.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing contacts file?", e);
			} catch (Throwable e) {
				log("Problem while writing contacts file?", e);
			}
		}
		SmugAlbum[] albumArray = null;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean allowGoogle = preferences.getBoolean("showGoogle", true);
			List<SmugAlbum> list = new ArrayList<SmugAlbum>();
			for (int ii = 0; ii < albums.length(); ii++) {
				boolean hide = false;
				SmugAlbum smugAlbum = SmugAlbumOperations.fromJSON(this, albums.getJSONObject(ii));
				smugAlbum.put("User", contactLookupID);
				smugAlbum.put("contact", true);
				if (!allowGoogle) {
					String albumType = (String) smugAlbum.get("albumType");
					if (albumType != null && ("buzz".equalsIgnoreCase(albumType) || "blogger".equalsIgnoreCase(albumType) || "profilephotos".equalsIgnoreCase(albumType) || "scrapbook".equalsIgnoreCase(albumType))) {
						hide = true;
					}
				}
				if (!hide)
					list.add(smugAlbum);
			}
			albumArray = new SmugAlbum[list.size()];
			list.toArray(albumArray);
		} catch (Throwable e) {
			log("Problem getting JSON contact?", e);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("sortAZ", false)) {
			List<SmugAlbum> ret = new ArrayList<SmugAlbum>(Arrays.asList(albumArray));
			Collections.sort(ret);
			albumArray = ret.toArray(albumArray);
		}
		return albumArray;
	}

	/**
	 * Returns this account's contacts as album objects, read from FILE_CONTACTS unless force is
	 * true. A fetch retries once after an invalid session. No filtering or sorting is applied.
	 */
	public SmugAlbum[] getContacts(Context context, boolean force) throws UserException {
		JSONArray contacts = null;
		if (!force) {
			try {
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				String output = os.toString();
				contacts = new JSONArray(output);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}
		if (contacts == null) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				contacts = SmugAlbumOperations.getContacts(this, SDKHelper.getSessionString(context, "authuser"));
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					contacts = SmugAlbumOperations.getContacts(this, SDKHelper.getSessionString(context, "authuser"));
				} else
					throw ue;
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
				bos.write(contacts.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing contacts file?", e);
			} catch (Throwable e) {
				log("Problem while writing contacts file?", e);
			}
		}
		SmugAlbum[] contactsArray = null;
		try {
			List<SmugAlbum> list = new ArrayList<SmugAlbum>();
			for (int ii = 0; ii < contacts.length(); ii++) {
				list.add(SmugAlbumOperations.fromContactJSON(this, contacts.getJSONObject(ii)));
			}
			contactsArray = new SmugAlbum[list.size()];
			list.toArray(contactsArray);
		} catch (JSONException e) {
			log("Problem getting JSON contact?", e);
		}
		return contactsArray;
	}

	/**
	 * Returns an album's image list in three tiers. The soft-reference map is tried first, then
	 * the gzipped "IMAGES_<id>" file, then a network fetch after login. force skips the first two
	 * tiers. A fetch also records the image count and refresh time in preferences and rewrites the
	 * file. Sorting preferences are applied before the list is cached, so a memory hit returns the
	 * order set when it was cached.
	 */
	public List<SmugImage> getImages(Context context, SmugAlbum smugAlbum, int cacheTime, boolean force, String gallery) throws UserException {
		String album = (String) smugAlbum.get("id");
		String filename = FILE_IMAGES + "_" + album;
		JSONArray images = null;
		File file = SDKHelper.getFileStreamPath(m_context, filename);
		// The list file's modification time is updated on every call, even on a memory hit.
		// ensureSpace uses these times to find the least recently used albums. For a file that
		// does not exist the call changes nothing.
		if (file != null)
			file.setLastModified(new Date().getTime());
		if (!force) {
			SoftReference<List<SmugImage>> ref = m_images.get(album);
			if (ref != null) {
				List<SmugImage> ret = ref.get();
				if (ret != null) {
					m_lastUsed = ret;
					return ret;
				}
			}
			try {
				long t1 = System.currentTimeMillis();
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, filename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				long t2 = System.currentTimeMillis();
				String output = os.toString();
				images = new JSONArray(output);
				long t3 = System.currentTimeMillis();
				long t1tot2 = t2 - t1;
				long t2tot3 = t3 - t2;
				long t1tot3 = t3 - t1;
				Log.i("shutterfolio", "Image file loaded. " + t1tot2 + "ms to read file. " + t2tot3 + "ms to parse it.  Total: " + t1tot3);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				SDKHelper.deleteFile(m_context, filename);
			}
		}
		// The network is used when no tier produced data, or always when force is true.
		if (images == null || force) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.getImages(context, this, m_account.getSession(), smugAlbum, cacheTime);
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					images = SmugImageOperations.getImages(context, this, m_account.getSession(), smugAlbum, cacheTime);
				} else
					throw ue;
			}
			if (images != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				// For album "42" this stores the image count under "a_42" and the current time in
				// milliseconds under "lastRefreshed42".
				editor.putInt("a_" + album, images.length());
				editor.putLong("lastRefreshed" + smugAlbum.get("id").toString(), System.currentTimeMillis());
				SDKHelper.commit(editor);
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, filename, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			} catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
		}
		// The list is parsed from JSON on every non-memory path and is only then sorted and
		// cached.
		List<SmugImage> ret = SmugImageOperations.fromJSON(context, this, images);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("sortPhotosAZ", false))
			Collections.sort(ret);
		if (preferences.getBoolean("reversePhotoSort", false))
			Collections.reverse(ret);
		m_images.put(album, new SoftReference<List<SmugImage>>(ret));
		m_lastUsed = ret;
		return ret;
	}

	/**
	 * Contact-album counterpart of getImages, using the "CONTACT_IMAGES_<id>" file. It writes no
	 * preferences and applies no sorting. It shares m_images with getImages, so an entry under the
	 * same album id is returned by either method.
	 */
	public List<SmugImage> getContactImages(Context context, SmugAlbum smugAlbum, boolean force, boolean local) throws UserException {
		String album = (String) smugAlbum.get("id");
		String filename = CONTACT_IMAGES + "_" + album;
		JSONArray images = null;
		File file = SDKHelper.getFileStreamPath(m_context, filename);
		if (file != null)
			file.setLastModified(new Date().getTime());
		if (!force) {
			SoftReference<List<SmugImage>> ref = m_images.get(album);
			if (ref != null) {
				List<SmugImage> ret = ref.get();
				if (ret != null) {
					m_lastUsed = ret;
					return ret;
				}
			}
			try {
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, filename);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				String output = os.toString();
				images = new JSONArray(output);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				SDKHelper.deleteFile(m_context, filename);
			}
		}
		if (images == null || force) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.getContactImages(context, this, m_account.getSession(), smugAlbum);
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					images = SmugImageOperations.getContactImages(context, this, m_account.getSession(), smugAlbum);
				} else
					throw ue;
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, filename, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			} catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
		}
		List<SmugImage> ret = SmugImageOperations.fromJSON(context, this, images);
		m_images.put(album, new SoftReference<List<SmugImage>>(ret));
		m_lastUsed = ret;
		return ret;
	}

	/**
	 * Search results cached like getImages, but the cache file is named by the search album's id
	 * alone, with no prefix. The network search always asks for the first page (argument 0).
	 */
	public List<SmugImage> search(Context context, SmugAlbum smugAlbum, boolean force) throws UserException {
		String key = (String) smugAlbum.get("id");
		JSONArray images = null;
		if (!force) {
			SoftReference<List<SmugImage>> ref = m_images.get(key);
			if (ref != null) {
				List<SmugImage> ret = ref.get();
				if (ret != null) {
					m_lastUsed = ret;
					return ret;
				}
			}
			try {
				int BUFFER_SIZE = 8192;
				FileInputStream fis = SDKHelper.openFileInput(m_context, key);
				GZIPInputStream gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
				while (true) {
					int bytesread = bis.read(buffer);
					if (bytesread == -1)
						break;
					bos.write(buffer, 0, bytesread);
				}
				bos.flush();
				String output = os.toString();
				images = new JSONArray(output);
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException e) {
			} catch (Throwable e) {
				SDKHelper.deleteFile(m_context, key);
			}
		}
		if (images == null || force) {
			try {
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.search(context, this, m_account.getSession(), smugAlbum, 0);
			} catch (UserException ue) {
				if (ue.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SmugBasicOperations.login(context, m_account, null);
					images = SmugImageOperations.search(context, this, m_account.getSession(), smugAlbum, 0);
				} else
					throw ue;
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, key, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			} catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
		}
		List<SmugImage> ret = SmugImageOperations.fromJSON(context, this, images);
		m_images.put(key, new SoftReference<List<SmugImage>>(ret));
		m_lastUsed = ret;
		return ret;
	}

	/**
	 * Returns the absolute path of a thumbnail from a randomly chosen image directory of the
	 * album, or null when there is none. "CONTACTS" is handled by picking a contact icon instead.
	 */
	public String getRandomThumbnailFilename(Context context, String album) {
		String filename = null;
		if ("CONTACTS".equals(album))
			filename = getRandomContactIcon(context);
		else {
			String myDataRoot = SDKHelper.getDataDirectoryProperty(context);
			File albumRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + "." + album);
			if (albumRoot.exists()) {
				String albumSubs[] = albumRoot.list();
				if (albumSubs != null && albumSubs.length > 0) {
					// The seed is the array's identity hash, which differs for each freshly listed
					// array, so repeated calls can pick different images.
					Random ran = new Random(albumSubs.hashCode());
					int choice = 0;
					if (albumSubs.length > 1)
						choice = ran.nextInt(albumSubs.length);
					File filenames = new File(albumRoot, albumSubs[choice]);
					String files[] = filenames.list();
					if (files != null) {
						for (int jj = 0; jj < files.length; jj++) {
							// A thumbnail is any file whose name contains "-Ti" after its first
							// character. Only the first such file in the directory listing is
							// used.
							if (files[jj].indexOf("-Ti") > 0) {
								filename = "/" + albumSubs[choice] + "/" + files[jj];
								break;
							}
						}
					}
				}
			}
			// The relative path already starts with "/", and the File constructor joins it under
			// the album root.
			if (filename != null)
				filename = new File(albumRoot, filename).getAbsolutePath();
		}
		return filename;
	}

	/**
	 * Picks a random file from the ".contacticons" directory and returns its absolute path, or
	 * null when the directory is missing or empty.
	 */
	public String getRandomContactIcon(Context context) {
		String filename = null;
		String myDataRoot = SDKHelper.getDataDirectoryProperty(context);
		File albumRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + ".contacticons");
		if (albumRoot.exists()) {
			String albumSubs[] = albumRoot.list();
			if (albumSubs != null && albumSubs.length > 0) {
				Random ran = new Random(albumSubs.hashCode());
				int choice = 0;
				if (albumSubs.length > 1)
					choice = ran.nextInt(albumSubs.length);
				filename = new File(albumRoot, albumSubs[choice]).getAbsolutePath();
			}
		}
		return filename;
	}

	/**
	 * Looks in "<root>.<album>/.<key>_<filename>/" (album 7, key 99, "x.jpg" gives
	 * ".7/.99_x.jpg/") for the first file whose name contains "-Ti". Returns its absolute path, or
	 * null if there is none.
	 */
	public String getImageFilename(Context context, int album, int key, String filename) {
		String myDataRoot = SDKHelper.getDataDirectoryProperty(context);
		File albumRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + "." + album + "/." + key + "_" + filename + "/");
		String thumbnailName = null;
		if (albumRoot.exists()) {
			String[] files = albumRoot.list();
			if (files != null) {
				for (int ii = 0; ii < files.length; ii++) {
					if (files[ii].indexOf("-Ti") > 0) {
						thumbnailName = files[ii];
						break;
					}
				}
			}
		}
		File thumb = null;
		if (thumbnailName == null)
			thumb = null;
		else
			thumb = new File(albumRoot, thumbnailName);
		String sThumb = null;
		if (thumb != null)
			sThumb = thumb.getAbsolutePath();
		return sThumb;
	}

	/**
	 * Builds a file URI for the path getImage uses for this image and size, without checking
	 * whether the file exists.
	 */
	public String getImageFileURL(Context context, String albumId, SmugImage smugImage, String size) {
		String imagePrefix = smugImage.getFileName(size);
		String myDataRoot = SDKHelper.getDataDirectoryProperty(context);
		File imageRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + smugImage.get("id") + "/");
		File imageFile = new File(imageRoot, imagePrefix);
		return Uri.fromFile(imageFile).toString();
	}

	/**
	 * Returns the image bitmap for one size. It checks the memory cache first, then the file on
	 * disk, downloading the file when it is empty or missing. The decoded bitmap is optionally
	 * resized and rounded, then cached. Returns null when the task is cancelled or, with no task
	 * given, when the file is not yet on disk.
	 */
	public Bitmap getImage(Context context, Activity activity, ICancelTask task, final TextView textView, String albumId, SmugImage smugImage, String size, String imageUrl, boolean singleView, int adjustSize) throws UserException {
		String imagePrefix = smugImage.getFileName(size);
		String myDataRoot = SDKHelper.getDataDirectoryProperty(activity);
		// Storage availability is checked only when the default data directory is in use; a custom
		// directory skips the check.
		if (myDataRoot.equals(SDKHelper.getDefaultDataDirectory(activity))) {
			String state = Environment.getExternalStorageState();
			// check that it's available for use.
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				throw new UserException(R.string.error_nosdcard);
			}
		}
		File imageRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + smugImage.get("id") + "/");
		imageRoot.mkdirs();
		File imageFile = new File(imageRoot, imagePrefix);
		// The cache key appends singleView ("...x.jpgtrue" or "...x.jpgfalse"), so rounded and
		// plain versions of one file are cached separately.
		Bitmap ret = m_bitmaps.get(imageFile.getAbsolutePath() + singleView);
		if (ret == null || ret.isRecycled()) {
			if (task != null && task.isCancelled())
				ret = null;
			else {
				// Locking on the image object lets only one thread download and decode a given
				// image at a time. A second caller waits, then finds the file already written.
				synchronized (smugImage) {
					// File.length() is 0 for a missing file as well as an empty one, so both
					// trigger a download.
					if (imageFile.length() == 0) {
						// Without a task there is no way to cancel, and a missing file yields null
						// instead of a download.
						if (task == null)
							return null;
						if (task != null && task.isCancelled())
							return null;
						if (activity != null && textView != null)
							if (activity instanceof GalleryActivity) {
								// The text view may only be changed on the UI thread, so the
								// update is posted there.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (activity instanceof GalleryActivity)
											textView.setText("");
										textView.setVisibility(View.VISIBLE);
									}
								});
							}
						if (task != null && task.isCancelled())
							return null;
						// Only gallery screens reserve disk space before downloading, which may
						// delete other albums' images.
						if (activity instanceof GalleryActivity)
							ensureSpace(activity, albumId);
						if (task != null && task.isCancelled())
							return null;
						downloadBitmap(context, task, m_account.getSession(), imageFile, imageUrl, smugImage);
					}
					if (task != null && task.isCancelled())
						ret = null;
					else {
						// Thumbnail screens decode without the high-quality options.
						ret = readBitmap(imageFile, activity instanceof ThumbnailActivity);
						if (ret == null) {
							if (task == null)
								return null;
							log("Error reading bitmap from file on 1st try, retrying: " + imageFile.getAbsolutePath());
							if (task != null && task.isCancelled())
								return null;
							// A file that fails to decode is deleted and downloaded once more. A
							// second failure is only logged and leaves ret null.
							imageFile.delete();
							if (task != null && task.isCancelled())
								return null;
							downloadBitmap(context, task, m_account.getSession(), imageFile, imageUrl, smugImage);
							if (task != null && task.isCancelled())
								return null;
							ret = readBitmap(imageFile, activity instanceof ThumbnailActivity);
							if (ret == null)
								log("Error reading bitmap from file on 2nd try: " + imageFile.getAbsolutePath());
						}
						// -1 means keep the decoded size. Otherwise resizeBitmap squares and
						// scales the bitmap to adjustSize.
						if (adjustSize != -1)
							ret = resizeBitmap(ret, adjustSize);
						if (singleView && activity != null)
							ret = getRoundedCornerBitmap(activity, ret);
						if (ret != null)
							m_bitmaps.put(imageFile.getAbsolutePath() + singleView, ret);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Logs the request and lets HttpHelpers write the URL's content into bitmapFile. A
	 * UserException is passed to the caller unchanged.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, String sessionID, File bitmapFile, String imageUrl, SmugImage smugImage) throws UserException {
		try {
			log("Going online to get file: " + bitmapFile.getAbsolutePath() + " for " + imageUrl);
			HttpHelpers.getImage(context, task, sessionID, bitmapFile, imageUrl);
		} catch (UserException e) {
			throw e;
		}
	}

	/**
	 * Decodes the file into a bitmap, or returns null when the file cannot be opened or decoded.
	 * After an OutOfMemoryError it requests garbage collection and tries once more. That retry
	 * applies the high-quality options even for thumbnails.
	 */
	private static Bitmap readBitmap(File bitmapFile, boolean thumb) {
		Bitmap ret = null;
		try {
			FileInputStream fis = new FileInputStream(bitmapFile.getAbsolutePath());
			BufferedInputStream bis = new BufferedInputStream(fis, 8192);
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (!thumb)
				SDKHelper.setHighQuality(options);
			ret = BitmapFactory.decodeStream(bis, null, options);
			bis.close();
			fis.close();
		} catch (OutOfMemoryError oom) {
			try {
				System.gc();
				FileInputStream fis = new FileInputStream(bitmapFile.getAbsolutePath());
				BufferedInputStream bis = new BufferedInputStream(fis, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				SDKHelper.setHighQuality(options);
				ret = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
				fis.close();
			} catch (Throwable t) {
				log("Error reading bitmap: " + bitmapFile.getAbsolutePath(), t);
			}
		} catch (Throwable e) {
			log("Error reading bitmap: " + bitmapFile.getAbsolutePath(), e);
		}
		return ret;
	}

	/**
	 * Fetches a buddy or contact icon, cached on disk under ".buddyicons/" or ".contacticons/" and
	 * in m_bitmaps. It logs in before each download and retries the download once if decoding
	 * fails. Unlike getImage, the storage check is unconditional and there is no per-image lock.
	 */
	public Bitmap getBuddyIcon(Context context, Activity activity, ICancelTask task, String imageUrl, boolean contact) throws UserException {
		// The file name keeps the last slash, so ".../icons/b.jpg" gives "/b.jpg", which the File
		// constructor joins under imageRoot.
		int index = imageUrl.lastIndexOf('/');
		String filename = imageUrl.substring(index);
		Bitmap ret = null;
		String state = Environment.getExternalStorageState();
		// check that it's available for use.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new UserException(R.string.error_nosdcard);
		}
		String path = ".buddyicons/";
		if (contact)
			path = ".contacticons/";
		String myDataRoot = SDKHelper.getDataDirectoryProperty(activity);
		File imageRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context) + path);
		imageRoot.mkdirs();
		File imageFile = new File(imageRoot, filename);
		ret = m_bitmaps.get(imageFile.getAbsolutePath());
		if (ret == null || ret.isRecycled()) {
			if (task != null && task.isCancelled())
				ret = null;
			else {
				if (imageFile.length() == 0) {
					SmugBasicOperations.login(activity, m_account, null);
					downloadBitmap(context, task, m_account.getSession(), imageFile, imageUrl, null);
				}
				if (task != null && task.isCancelled())
					ret = null;
				else {
					ret = readBitmap(imageFile, true);
					if (ret == null) {
						log("Error reading bitmap from file on 1st try, retrying: " + imageFile.getAbsolutePath());
						SmugBasicOperations.login(activity, m_account, null);
						if (task != null && task.isCancelled())
							return null;
						downloadBitmap(context, task, m_account.getSession(), imageFile, imageUrl, null);
						if (task != null && task.isCancelled())
							return null;
						ret = readBitmap(imageFile, true);
						if (ret == null)
							log("Error reading bitmap from file on 2nd try: " + imageFile.getAbsolutePath());
					}
					m_bitmaps.put(imageFile.getAbsolutePath(), ret);
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches an image's comments with one invalid-session retry and returns them in the reverse
	 * of the order fromJSON produced.
	 */
	public List<SmugComment> getComments(SmugMug smugMug, Activity activity, SmugAlbum smugAlbum, SmugImage smugImage) throws UserException {
		JSONArray comments;
		try {
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			comments = SmugCommentOperations.getComments(smugMug, m_account.getSession(), smugAlbum, smugImage);
		} catch (UserException ue) {
			if (ue.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
				comments = SmugCommentOperations.getComments(smugMug, m_account.getSession(), smugAlbum, smugImage);
			} else
				throw ue;
		}
		List<SmugComment> commentList = SmugCommentOperations.fromJSON(comments);
		Collections.reverse(commentList);
		return commentList;
	}

	/**
	 * Fetches statistics for an album or the account for one month and year, retrying once after
	 * an invalid session.
	 */
	public SmugStatistics getStats(Activity activity, boolean album, String albumID, int month, int year) throws UserException {
		JSONObject object;
		try {
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			object = SmugStatOperations.getStats(m_account.getSession(), album, albumID, month, year);
		} catch (UserException ue) {
			if (ue.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
				object = SmugStatOperations.getStats(m_account.getSession(), album, albumID, month, year);
			} else
				throw ue;
		}
		return SmugStatOperations.fromJSON(object);
	}

	/**
	 * Fetches an image's EXIF data, retrying once after an invalid session.
	 */
	public SmugEXIF getEXIF(SmugMug smugMug, Activity activity, SmugAlbum smugAlbum, SmugImage smugImage) throws UserException {
		JSONObject exif;
		try {
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			exif = SmugEXIFOperations.getEXIF(smugMug, m_account.getSession(), smugAlbum, smugImage);
		} catch (UserException ue) {
			if (ue.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
				exif = SmugEXIFOperations.getEXIF(smugMug, m_account.getSession(), smugAlbum, smugImage);
			} else
				throw ue;
		}
		return SmugEXIFOperations.fromJSON(exif);
	}

	// Frees cached images of the least recently used albums until the reserve of free space is restored
	public void ensureSpace(Context context, String album) throws UserException {
		// saved counts the bytes deleted. available starts at Long.MAX_VALUE, so an error before
		// the space check cannot trigger the final exception.
		int saved = 0;
		long available = Long.MAX_VALUE;
		String myDataRoot = SDKHelper.getDataDirectoryProperty(context);
		File imageRoot = new File(myDataRoot + SDKHelper.getStorageLocation(context));
		try {
			imageRoot.mkdirs();
			if (imageRoot.exists()) {
				StatFs stats = new StatFs(imageRoot.getPath());
				// The block size is cast to long before multiplying, so large volumes do not
				// overflow int arithmetic.
				available = (long) stats.getBlockSize() * stats.getAvailableBlocks();
				if (available > Constants.RESERVE_FREE_SPACE) {
					return;
				} else {
					// available is at most the reserve here, so this is the deficit. With a 50 MB
					// reserve and 30 MB free, needed is 20 MB.
					long needed = Math.abs(available - Constants.RESERVE_FREE_SPACE);
					Log.i("shutterfolio", "Brian - EnsureSpace space, not enough left.  Deficit: " + needed);
					// Space is measured again under the lock, so a thread that waited does not
					// delete more after another thread has already freed enough.
					synchronized (this) {
						stats = new StatFs(imageRoot.getPath());
						available = (long) stats.getBlockSize() * stats.getAvailableBlocks();
						if (available > Constants.RESERVE_FREE_SPACE) {
							return;
						} else {
							// This may log in and fetch when no album list is loaded yet.
							SmugAlbum albums[] = getAlbums(context, 0, false);
							HashMap<Long, String> times = new HashMap<Long, String>();
							if (albums != null) {
								int ii = 0;
								for (SmugAlbum a : albums) {
									ii++;
									String id = (String) a.get("id");
									File filesPath = SDKHelper.getFileStreamPath(m_context, FILE_IMAGES + "_" + id);
									// Albums are keyed by the modification time of their
									// image-list file, which getImages updates on each use. When
									// no file handle is returned, the album's position is used as
									// its key. Albums with equal keys overwrite each other, so
									// only one of them stays a candidate.
									if (filesPath != null)
										times.put(filesPath.lastModified(), id);
									else
										times.put((long) ii, id);
								}
								List<Long> backwards = new ArrayList<Long>(times.keySet());
								// Ascending times put the least recently used album first.
								Collections.sort(backwards);
								String key = getNextKey(times, backwards, album);
								// Image files are deleted one album at a time, skipping the
								// current album, until the saved bytes reach the deficit or no
								// albums remain.
								while (key != null && saved < needed) {
									File keyFile = new File(imageRoot, "." + key + "/");
									File[] images = keyFile.listFiles();
									if (images != null) {
										for (File imageDirectory : images) {
											// The check runs per image directory, so the last
											// directory can push saved past needed.
											if (saved > needed)
												break;
											File[] files = imageDirectory.listFiles();
											if (files == null || files.length == 0) {
											} else {
												for (File file : files) {
													saved += file.length();
													file.delete();
												}
											}
										}
									}
									key = getNextKey(times, backwards, album);
								}
								Log.i("shutterfolio", "Brian - EnsureSpace spaceSaved: " + saved + " deficit: " + needed);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			if (Constants.DEBUG)
				log("Brian -", t);
		}
		// Fails only when almost nothing was freed (under 1024 bytes) and less than 0x100000 bytes
		// (1 MiB) remain free.
		if (saved < 1024 && available < 0x100000) {
			throw new UserException(R.string.error_freespace);
		}
	}

	/**
	 * Removes the oldest time from backwards, which it mutates, and returns that album id. If the
	 * id is currentAlbum it removes the next time and returns that id instead. For backwards [100,
	 * 200], times {100:"a", 200:"b"} and current "a", it consumes both and returns "b". It returns
	 * null when the list is exhausted.
	 */
	public String getNextKey(HashMap<Long, String> times, List<Long> backwards, String currentAlbum) {
		String ret = null;
		if (backwards.size() > 0) {
			Long key = backwards.remove(0);
			ret = times.get(key);
			if (ret.equals(currentAlbum))
				if (backwards.size() > 0)
					ret = times.get(backwards.remove(0));
				else
					ret = null;
			else
				ret = times.get(key);
		}
		return ret;
	}

	/**
	 * Applies the rounded-corner preferences, with no override.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		return getRoundedCornerBitmap(context, bitmap, false);
	}

	/**
	 * Returns null for null input. The bitmap is returned unchanged when roundedCorners is off or
	 * albumThumbnails is on, unless override is set. Otherwise the bitmap is center-cropped to a
	 * square and given transparent rounded corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, boolean override) {
		Bitmap output = null;
		if (bitmap == null)
			output = bitmap;
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (!override && (!prefs.getBoolean("roundedCorners", true) || prefs.getBoolean("albumThumbnails", false)))
				output = bitmap;
			else {
				if (bitmap.getWidth() != bitmap.getHeight()) {
					if (bitmap.getWidth() >= bitmap.getHeight()) {
						// Crops the centered square. An 80x60 bitmap gives x offset (80-60)/2 = 10
						// and a 60x60 result.
						bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight());
					} else {
						bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth());
					}
				}
				// ARGB_8888 gives the output an alpha channel, so the corners outside the mask
				// stay transparent.
				output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(output);
				final Paint paint = new Paint();
				final Rect rect = bitmap.getWidth() == 50 ? rect50 : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				final RectF rectF = bitmap.getWidth() == 50 ? rectF50 : new RectF(rect);
				// The corner radius is 14% of the side, so a 60-pixel square gets 8.4 pixels.
				final float roundPx = bitmap.getWidth() * .14f;
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(color);
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
				// SRC_IN draws the photo only where the rounded mask already has coverage, which
				// clips it to the mask's shape.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, rect, rect, paint);
			}
		}
		return output;
	}

	/**
	 * Only bitmaps with a side larger than targetSize change. They are center-cropped to a square
	 * and scaled so the side equals targetSize. A 400x300 bitmap with target 100 is cropped at x
	 * offset 50 to 300x300 and scaled by 100/300 to 100x100. Smaller bitmaps are returned as they
	 * are, even if not square.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int targetSize) {
		Bitmap ret = null;
		if (bitmap == null)
			ret = null;
		else if (bitmap.getWidth() > targetSize || bitmap.getHeight() > targetSize) {
			Matrix matrix = new Matrix();
			if (bitmap.getWidth() >= bitmap.getHeight()) {
				matrix.postScale(((float) targetSize / bitmap.getHeight()), ((float) targetSize / bitmap.getHeight()));
				ret = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
			} else {
				matrix.postScale(((float) targetSize / bitmap.getWidth()), ((float) targetSize / bitmap.getWidth()));
				ret = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
			}
		} else
			ret = bitmap;
		return ret;
	}

	/**
	 * A recycled bitmap counts as a miss, so callers never get one that cannot be drawn.
	 */
	public Bitmap checkCache(String filename) {
		Bitmap retVal = m_bitmaps.get(filename);
		if (retVal != null && retVal.isRecycled())
			retVal = null;
		return retVal;
	}

	/**
	 * Null bitmaps are not stored.
	 */
	public void putCache(String filename, Bitmap value) {
		if (value != null)
			m_bitmaps.put(filename, value);
	}

	public Bitmap checkAlbumCache(String filename) {
		// Reading from the access-ordered map also marks the entry as recently used, which delays
		// its eviction.
		Bitmap retVal = m_albumBitmaps.get(filename);
		if (retVal != null && retVal.isRecycled())
			retVal = null;
		return retVal;
	}

	/**
	 * Null bitmaps are not stored. A put that raises the map to 76 entries evicts the least
	 * recently used one.
	 */
	public void putAlbumCache(String filename, Bitmap value) {
		if (value != null)
			m_albumBitmaps.put(filename, value);
	}

	public ImageCache getImageCache() {
		return m_bitmaps;
	}
}
