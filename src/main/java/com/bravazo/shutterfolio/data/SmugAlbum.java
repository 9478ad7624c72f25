/*
 * Serializable album record whose properties live in a string-keyed map, using the PROP_ names as
 * keys and values stored as given. compareTo orders albums by a leading number in the title when
 * both titles have one, and otherwise by the lower-cased title.
 */
package com.bravazo.shutterfolio.data;

import java.io.Serializable;
import java.util.HashMap;

public final class SmugAlbum implements Serializable, Comparable {

	/**
	 * Keys into m_data. get returns Object, so callers cast to whatever type was stored under the
	 * key.
	 */
	public static final String	PROP_ID						= "id";
	public static final String	PROP_URL					= "URL";
	public static final String	PROP_PASSWORD				= "Password";
	public static final String	PROP_PASSWORDED				= "Passworded";
	public static final String	PROP_PASSWORDHINT			= "PasswordHint";
	public static final String	PROP_TITLE					= "Title";
	public static final String	PROP_CATEGORY				= "Category";
	public static final String	PROP_SUBCATEGORY			= "SubCategory";
	public static final String	PROP_POSITION				= "Position";
	public static final String	PROP_DESCRIPTION			= "Description";
	public static final String	PROP_KEYWORDS				= "Keywords";
	public static final String	PROP_ORIGINALS				= "Originals";
	public static final String	PROP_SQUARETHUMBS			= "SquareThumbs";
	public static final String	PROP_LARGES					= "Larges";
	public static final String	PROP_XLARGES				= "XLarges";
	public static final String	PROP_X2LARGES				= "X2Larges";
	public static final String	PROP_X3LARGES				= "X3Larges";
	public static final String	PROP_COMMUNITY				= "Community";
	public static final String	PROP_WORLDSEARCHABLE		= "WorldSearchable";
	public static final String	PROP_SMUGSEARCHABLE			= "SmugSearchable";
	public static final String	PROP_EXIF					= "EXIF";
	public static final String	PROP_HEADER					= "Header";
	public static final String	PROP_WATERMARKING			= "Watermarking";
	public static final String	PROP_CANRANK				= "CanRank";
	public static final String	PROP_COLORCORRECTION		= "ColorCorrection";
	public static final String	PROP_EXTERNAL				= "External";
	public static final String	PROP_COMMENTS				= "Comments";
	public static final String	PROP_SHARE					= "Share";
	public static final String	PROP_FRIENDEDIT				= "FriendEdit";
	public static final String	PROP_FAMILYEDIT				= "FamilyEdit";
	public static final String	PROP_HIGHLIGHT				= "Highlight";
	public static final String	PROP_PROTECTED				= "Protected";
	public static final String	PROP_PRINTABLE				= "Printable";
	public static final String	PROP_FILENAMES				= "Filenames";
	public static final String	PROP_CREATED				= "Created";
	public static final String	PROP_LASTUPDATED			= "LastUpdated";
	public static final String	PROP_IMAGECOUNT				= "ImageCount";
	public static final String	PROP_PUBLIC					= "Public";
	public static final String	PROP_BACKPRINTING			= "Backprinting";
	public static final String	PROP_CLEAN					= "Clean";
	public static final String	PROP_GEOGRAPHY				= "Geography";
	public static final String	PROP_HIDEOWNER				= "HideOwner";
	public static final String	PROP_INTERCEPTSHIPPING		= "InterceptShipping";
	public static final String	PROP_NICENAME				= "NiceName";
	public static final String	PROP_PACKAGINGBRANDING		= "PackagingBranding";
	public static final String	PROP_PROOFDAYS				= "ProofDays";
	public static final String	PROP_SORTMETHOD				= "SortMethod";
	public static final String	PROP_SORTDIRECTION			= "SortDirection";
	public static final String	PROP_WATERMARK				= "Watermark";
	public static final String	PROP_UNSHARPRADIUS			= "UnsharpRadius";
	public static final String	PROP_UNSHARPSIGMA			= "UnsharpSigma";
	public static final String	PROP_UNSHARPTHRESHOLD		= "UnsharpThreshold";
	public static final String	PROP_UNSHARPAMOUNT			= "UnsharpAmount";

	/**
	 * Values for the SortMethod property.
	 */
	public static final String	SORT_CAPTION				= "Caption";
	public static final String	SORT_DATE					= "Date";
	public static final String	SORT_DATETIME				= "DateTime";
	public static final String	SORT_DATETIMEORIGINAL		= "DateTimeOriginal";
	public static final String	SORT_FILENAME				= "FileName";
	public static final String	SORT_POSITION				= "None";
	
	public static final String SEARCH = "SEARCH";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String CONTACTS = "CONTACTS";
	public static final String POSTS = "POSTS";

	private static final long	serialVersionUID			= -6405256322107778503L;

	/**
	 * The map itself is serializable, but serializing an album also needs every stored value to be
	 * serializable.
	 */
	private HashMap<String, Object>	m_data	= null;

	public SmugAlbum() {
		m_data = new HashMap<String, Object>();
	}

	public void put(String key, Object data) {
		m_data.put(key, data);
	}

	public Object get(String key) {
		return m_data.get(key);
	}

	/**
	 * Checks the lower-case key "contact", which is separate from the PROP_ keys; any non-null
	 * value counts.
	 */
	public boolean isContact() {
		return m_data.get("contact") != null;
	}

	/**
	 * Same presence test as isContact, using the key "search".
	 */
	public boolean isSearch() {
		return m_data.get("search") != null;
	}

	@Override
	public int compareTo(Object album) {
		int ret = 0;

		if (album instanceof SmugAlbum) {
			String mytitle = (String) this.get(PROP_TITLE);
			String othertitle = (String) ((SmugAlbum) album).get(PROP_TITLE);
			if (mytitle != null && othertitle != null) {
				int m = getInt(mytitle);
				int o = getInt(othertitle);

				if (m != -1 && o != -1) {
					if (m < o)
						ret = -1;
					else if (m > o)
						ret = 1;
					else {
						ret = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
					}
				} else {
					ret = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
				}
			}
		}

		return ret;
	}

	/**
	 * Parses the text before the first space as an integer and returns -1 when the title is null,
	 * has no space, or starts with something that is not a number. A title beginning "-1 " is
	 * therefore treated as unnumbered.
	 */
	private static int getInt(String title) {
		int ret = -1;
		
		if (title != null) {
			int index = title.indexOf(' ');
			if (index != -1) {
				String number = title.substring(0, index);
				try {
					ret = new Integer(number);
				}
				catch (Throwable t) {
				}
			}
		}
		return ret;
	}
}
