/*
 * Lists, searches, deletes and moves photos, and turns listing results into SmugImage maps. The
 * delete and move overloads that take a Context log in first and retry once after an
 * invalid-session error, then call the overloads that build URLs. getImages and getContactImages
 * sign a path with JSONHelpers before fetching it, and search builds a feed query sized to the
 * screen. The fetched XML goes to parse, whose ImageHandler yields a JSONArray. fromJSON then
 * reads the screen size again to derive image URLs for each entry.
 */
package com.bravazo.shutterfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.http.JSONHelpers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugImageOperations extends SmugBasicOperations {

	/**
	 * Logs in and deletes with the account's session. On error_invalidsession it clears the stored
	 * session time, logs in again and retries once. A second failure, or any other error, is
	 * rethrown.
	 */
	public static void delete(Context activity, SmugMug smugMug, String sessionID, SmugAlbum album, String id) throws UserException {
		try {
			SmugBasicOperations.login(activity, smugMug.getAccount(), null);
			delete(smugMug, smugMug.getAccount().getSession(), album, id, true);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
    			SDKHelper.deleteSessionTime(activity);
    			SmugBasicOperations.login(activity, smugMug.getAccount(), null);
    			delete(smugMug, smugMug.getAccount().getSession(), album, id, true);
			}
			else {
				throw e;
			}
		}
	}
	
	/**
	 * Rewrites /entry/ to /entry/api/ in the album URL and appends /photoid/<id>. album must hold
	 * a URL, since a null one fails on replace.
	 */
	public static void delete(SmugMug smugMug, String sessionID, SmugAlbum album, String id, boolean getCAPTCHA) throws UserException {
		String baseurl = (String)album.get("URL");
		baseurl = baseurl.replace("/entry/", "/entry/api/");
		baseurl += "/photoid/" + id;
		String xml = HttpHelpers.getHTTPGetData(smugMug, baseurl, sessionID, true);
		checkCaptcha(xml);
	}

	/**
	 * Uses the same login and single retry as the Context overload of delete.
	 */
	public static void move(Context activity, SmugMug smugMug, String sessionID, SmugAlbum original, String id, SmugAlbum newAlbum) throws UserException {
		try {
			SmugBasicOperations.login(activity, smugMug.getAccount(), null);
			move(smugMug, smugMug.getAccount().getSession(), original, id, newAlbum, true);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
    			SDKHelper.deleteSessionTime(activity);
    			SmugBasicOperations.login(activity, smugMug.getAccount(), null);
    			move(smugMug, smugMug.getAccount().getSession(), original, id, newAlbum, true);
			}
			else {
				throw e;
			}
		}
	}
	
	/**
	 * Targets the photo under the original album's URL and sends an Atom entry that names the
	 * destination album's id in gphoto:albumid.
	 */
	public static void move(SmugMug smugMug, String sessionID, SmugAlbum original, String id, SmugAlbum newAlbum, boolean getCAPTCHA) throws UserException {
		String baseurl = (String)original.get("URL");
		baseurl = baseurl.replace("/entry/", "/entry/api/");

		baseurl += "/photoid/" + id;

		
		
		StringBuffer xml = new StringBuffer("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>");
		xml.append("<gphoto:albumid>");
		xml.append(newAlbum.get("id"));
		xml.append("</gphoto:albumid>");
		xml.append("</entry>");
		String result = HttpHelpers.getHTTPGetData(smugMug, baseurl, smugMug.getAccount().getSession(), false, xml.toString());
		checkCaptcha(result);
	}

	
	
	public static JSONArray getImages(Context activity, SmugMug smugMug, String sessionID, SmugAlbum album, int sortIndex) throws UserException {
		return getImages(activity, smugMug, sessionID, album, null, sortIndex);
	}
	
	/**
	 * query is the URL with a fixed host prefix cut off by its length, so the album URL must start
	 * with that prefix. The path is signed with an empty parameter map and a fresh timestamp, and
	 * both are appended to the URL. A null URL is logged and gives an empty array without any
	 * request.
	 */
	public static JSONArray getImages(Context activity, SmugMug smugMug, String sessionID, SmugAlbum album, String user, int sortIndex) throws UserException {
		String url = (String)album.get("URL");
		JSONArray array;
		if (url != null) {
			String query = url.substring("http://ws.shutterfly.com".length());

			TreeMap<String, String> params = new TreeMap<String, String>();
			String timestamp = JSONHelpers.getTimeStamp();
			String signature = JSONHelpers.sign(query, params, timestamp);
			url = JSONHelpers.appendData(url, timestamp, signature);
			if (Constants.DEBUG_EMAIL)
				SmugMug.log("Getting images for " + url);
	
			String response = HttpHelpers.getHTTPGetData(smugMug, url, sessionID);
			array = parse(smugMug, response);
		}
		else {
			SmugMug.log("album url was null");
			array = new JSONArray();
		}
		return array;
	}

	/**
	 * scope 0, 1 or 2 picks the public, own or contacts feed, and any other value keeps the album
	 * URL. scope must be present as an Integer, because unboxing null throws.
	 */
	public static JSONArray search(Context activity, SmugMug smugMug, String sessionID, SmugAlbum album, int sortIndex) throws UserException {
		String url = (String)album.get("URL");
		int scope = (Integer)album.get("scope");
		if (scope == 0)
			url = "https://picasaweb.google.com/data/feed/api/all";
		else if (scope == 1)
			url = "https://picasaweb.google.com/data/feed/api/user/default";
		else if (scope == 2)
			url = "https://picasaweb.google.com/data/feed/api/user/default/contacts";
			
		
		String max = "&max-results=240";
		String author = "author,id,";
		
		// Requests only these entry fields; the value is URL-encoded because it holds parentheses
		// and commas.
		String fields = Uri.encode("entry(summary,gphoto:id,gphoto:access," + author + "media:group(media:content),media:group(media:thumbnail),media:group(media:keywords))");
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		int screenSize;
		if (screenHeight > screenWidth)
			screenSize = screenHeight;
		else
			screenSize = screenWidth;
		
		// The longer screen side picks imgmax: above 1000 gives 1024, above 900 gives 912, else
		// 720. A 1280x800 screen asks for 1024 and a 960x540 one for 912.
		int imageSize = 720;
		if (screenSize > 1000)
			imageSize = 1024;
		else if (screenSize > 900)
			imageSize = 912;
		
		// The album's tags, trimmed and encoded, become the q search term; max already carries its
		// leading &.
		String search = ((String)album.get("tags")).trim();
		if (Constants.DEBUG_EMAIL)
			SmugMug.log("Getting images for " + url + "?kind=photo&q=" + Uri.encode(search) + "&imgmax=" + imageSize + "&fields=" + fields);
		String response = HttpHelpers.getHTTPGetData(smugMug, url + "?kind=photo&q=" + Uri.encode(search) + "&imgmax=" + imageSize + max + "&fields=" + fields, sessionID);
		checkCaptcha(response);
		JSONArray array = parse(smugMug, response);
		
		return array;
	}
	

	/**
	 * Builds the share-image path from the album id and signs it the same way as getImages. The
	 * response is parsed without a captcha check.
	 */
	public static JSONArray getContactImages(Context activity, SmugMug smugMug, String sessionID, SmugAlbum album) throws UserException {
		String id = (String)album.get("id");
		
		String url = "http://ws.shutterfly.com/share/" + id + "/shareimage";
		String query = url.substring("http://ws.shutterfly.com".length());

		TreeMap<String, String> params = new TreeMap<String, String>();
		String timestamp = JSONHelpers.getTimeStamp();
		String signature = JSONHelpers.sign(query, params, timestamp);
		url = JSONHelpers.appendData(url, timestamp, signature);

		if (Constants.DEBUG_EMAIL)
			SmugMug.log("Getting images for " + url);
		String response = HttpHelpers.getHTTPGetData(smugMug, url, sessionID);
		JSONArray array = parse(smugMug, response);
		
		return array;
	}

	/**
	 * The screen size is read here rather than passed in, so the same data yields different URLs
	 * on different devices.
	 */
	public static List<SmugImage> fromJSON(Context activity, SmugMug smugMug, JSONArray array) throws UserException {
		
		try {
			WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			
			int size;
			if (screenHeight > screenWidth)
				size = screenHeight;
			else
				size = screenWidth;
			
			// Size code for the full image: a longer screen side of 1180 pixels or more uses "3",
			// 900 or more "4", otherwise "5".
			String sizeCode = "5";
			if (size >= 1180)
				sizeCode = "3";
			else if (size >= 900)
				sizeCode = "4";
			
			int length = array.length();
			List<SmugImage> list = new ArrayList<SmugImage>(length);
			for (int ii = 0; ii < length; ++ii) {
				JSONObject image = array.getJSONObject(ii);
					SmugImage entry = new SmugImage();
					// id stays null when the entry has none. The stored id then falls back to the
					// current time in milliseconds, which two entries built in the same
					// millisecond would share.
					String id = null;
					if (image.has("id")) {
						entry.put("id", image.getString("id"));
						id = image.getString("id");
					}
					else {
						entry.put("id", String.valueOf(System.currentTimeMillis()));
					}
					if (image.has("Caption")) {
						entry.put("Caption", image.getString("Caption"));
					}
					else {
						entry.put("Caption", "");
					}
					if (image.has("Format")) {
						entry.put("Format", image.getString("Format"));
					}
					else {
						entry.put("Format", "JPG");
					}

					// URLs are derived from the id only for unshared entries that have an id. The
					// id must be at least 36 characters: a shorter one throws
					// StringIndexOutOfBoundsException, which the JSONException catch does not
					// handle. For a 1280x720 screen the full URL uses size code 3, and the tiny
					// one uses 7 with LARGE set.
					if (id != null && !image.has("shared")) {
						// the size code replaces the character at index 35 of the id
						String tiny = id.substring(0, 35);
						String full = tiny;
						if (size >= 1000) {
							tiny += "7";
							entry.put("LARGE", true);
						}
						else {
							tiny += "8";
						}
						full += sizeCode;
						tiny += id.substring(36);
						full += id.substring(36);
						entry.put("TinyURL", "http://im1.shutterfly.com/proctaserv/" + tiny);
						entry.put("URL", "http://im1.shutterfly.com/proctaserv/" + full);
					}
					else if (image.has("TinyURL")) {
						entry.put("TinyURL", image.getString("TinyURL"));
						entry.put("URL", image.getString("URL"));
					}
					
					
					
					// The remaining fields are copied as strings, and only when present.
					if (image.has("Width"))
						entry.put("Width", image.getString("Width"));
					if (image.has("Height"))
						entry.put("Height", image.getString("Height"));
					if (image.has("FileName"))
						entry.put("FileName", image.getString("FileName"));
					if (image.has("Date"))
						entry.put("Date", image.getString("Date"));
					if (image.has("User"))
						entry.put("User", image.getString("User"));
					
					list.add(entry);
			}
			return(list);
		} catch (JSONException e) {
			SmugMug.log("JSONException in fromJSON", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	
	
	/**
	 * Failures are logged through SmugMug.log and give an empty array, so an unreadable response
	 * looks like an empty album.
	 */
	public static JSONArray parse(SmugMug smugMug, String xml) {
		JSONArray images;
		try {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
		    SAXParser sp = spf.newSAXParser();
		    
		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    /* Resolve external entities to nothing. */
		    xr.setEntityResolver(new EntityResolver() {
		    	// Entities resolve to empty input, so only the given string is parsed.
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });

		    /* Create a new ContentHandler and apply it to the XML-Reader*/
		    ImageHandler handler = new ImageHandler();
		    xr.setContentHandler(handler);
		    
		    /* Parse the xml-data. */
		    xr.parse(new InputSource(new StringReader(xml)));
		    /* Parsing has finished. */
	    
		    images = handler.m_images;
		} catch (Throwable e) {
			SmugMug.log("XML parse exception: ", e);
			images = new JSONArray();
		}
	    
		return(images);
	}
}
