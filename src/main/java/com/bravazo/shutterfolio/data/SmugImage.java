/*
 * Serializable image or video record whose properties sit in a string-keyed map under the PROP_
 * names. Identity is the stored id: equals and hashCode use only PROP_ID, so records with the same
 * id collapse in hash-based collections. compareTo sorts by file name. getFileName and
 * getURLForType derive a local file name and a download URL from the stored id and URLs.
 */
package com.bravazo.shutterfolio.data;

import android.app.Activity;

import java.io.Serializable;
import java.util.HashMap;

public class SmugImage implements Serializable, Comparable {

	public static final String	PROP_ID					= "id";
	public static final String	PROP_CAPTION			= "Caption";
	public static final String	PROP_KEYWORDS			= "Keywords";
	public static final String	PROP_POSITION			= "Position";
	public static final String	PROP_ALBUMINDEX			= "aindex";
	public static final String	PROP_SLIDESHOWPOSITION	= "tindex";
	public static final String	PROP_URL				= "URL";
	public static final String	PROP_LIGHTBOXURL		= "LightboxURL";
	public static final String	PROP_TINYURL			= "TinyURL";
	public static final String	PROP_THUMBURL			= "ThumbURL";
	public static final String	PROP_SMALLURL			= "SmallURL";
	public static final String	PROP_MEDIUMURL			= "MediumURL";
	public static final String	PROP_SERIAL				= "Serial";
	public static final String	PROP_MD5SUM				= "MD5Sum";
	public static final String	PROP_XLARGEURL			= "XLargeURL";
	public static final String	PROP_X2LARGEURL			= "X2LargeURL";
	public static final String	PROP_X3LARGEURL			= "X3LargeURL";
	public static final String	PROP_LARGEURL			= "LargeURL";
	public static final String	PROP_HIDDEN				= "Hidden";
	public static final String	PROP_FILENAME			= "FileName";
	public static final String	PROP_LASTUPDATED		= "LastUpdated";
	public static final String	PROP_ORIGINALURL		= "OriginalURL";
	public static final String	PROP_USER				= "User";
	public static final String	PROP_LATITUDE			= "Latitude";
	public static final String	PROP_LONGITUDE			= "Longitude";
	public static final String	PROP_ALTITUDE			= "Altitude";
	public static final String	PROP_DATE				= "Date";
	public static final String	PROP_FORMAT				= "Format";
	public static final String	PROP_TYPE				= "Type";
	public static final String	PROP_DURATION			= "Duration";
	public static final String	PROP_SIZE				= "Size";
	public static final String	PROP_VIDEO320URL		= "Video320URL";
	public static final String	PROP_VIDEO640URL		= "Video640URL";
	public static final String	PROP_VIDEO960URL		= "Video960URL";
	public static final String	PROP_VIDEO1280URL		= "Video1280URL";
	public static final String	PROP_VIDEO1920URL		= "Video1920URL";
	public static final String	PROP_WIDTH				= "Width";
	public static final String	PROP_HEIGHT				= "Height";
	
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_THUMBNAIL = "thumbnail";
	public static final String FORMAT_JPG = "JPG";
	public static final String FORMAT_MP4 = "MP4";
	
	private static final long serialVersionUID = -5131119271270588834L;

	private HashMap<String, Object>	m_data	= null;

	public SmugImage() {
		m_data = new HashMap<String, Object>();
	}

	public void put(String key, Object data) {
		m_data.put(key, data);
	}

	public Object get(String key) {
		return m_data.get(key);
	}

	/**
	 * Thumbnails get a "-Ti" suffix: id "123" gives "123-Ti.jpg", and any other type gives
	 * "123.jpg". With no id stored, string concatenation yields "null.jpg".
	 */
	public String getFileName(String type) {
		String ret = null;
		String id = (String) this.get(SmugImage.PROP_ID);
		if (TYPE_THUMBNAIL.equals(type))
			ret = id + "-Ti.jpg";
		else
			ret = id + ".jpg";

		return ret;
	}

	/**
	 * Thumbnails use TinyURL and every other type uses URL; the result is null if that key was
	 * never stored.
	 */
	public String getURLForType(Activity activity, String firstChoice, String type) {
		String ret = null;

		if (TYPE_THUMBNAIL.equals(type)) {
			ret = (String)this.get(SmugImage.PROP_TINYURL);
		}
		else {
			ret = (String)this.get(SmugImage.PROP_URL);
		}
		
		return ret;
	}

	/**
	 * Chooses the URL by the same thumbnail-or-URL rule as the other overload.
	 */
	public String getURLForType(int width, String firstChoice, String type) {
		String ret = null;

		if (TYPE_THUMBNAIL.equals(type))
			ret = (String)this.get(SmugImage.PROP_TINYURL);
		else
			ret = (String)this.get(SmugImage.PROP_URL);
			
		return ret;
	}
	
	@Override
	public boolean equals(Object o) {
		SmugImage other = (SmugImage)o;
		String id = (String)this.get(SmugImage.PROP_ID);
		String otherid = (String)other.get(SmugImage.PROP_ID);
		
		return id.equals(otherid);
	}

	@Override
	public int hashCode() {
		// A missing id hashes to 0.
		Object id = this.get(SmugImage.PROP_ID);
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public int compareTo(Object another) {
		
		String thistitle = (String) this.get(PROP_FILENAME);
		String othertitle = (String) ((SmugImage) another).get(PROP_FILENAME);
		int ret;
		if (thistitle != null && othertitle != null) {
			ret = thistitle.toLowerCase().compareTo(othertitle.toLowerCase());
			if (ret == 0)
				ret = thistitle.compareTo(othertitle);
		}
		else if (thistitle == null && othertitle != null)
			ret = -1;
		else if (thistitle != null && othertitle == null)
			ret = 1;
		else
			ret = 0;

		return ret;
	}
}
