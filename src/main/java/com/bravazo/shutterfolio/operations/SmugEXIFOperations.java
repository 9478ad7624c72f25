/*
 * Fetches a photo's feed and reduces it to camera details. getEXIF builds the photo URL, GETs it
 * through HttpHelpers, passes the response to checkCaptcha and runs parse. parse does a SAX pass
 * with EXIFHandler that fills a JSONObject. fromJSON then copies the recognised keys into a
 * SmugEXIF.
 */
package com.bravazo.shutterfolio.operations;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugEXIF;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugEXIFOperations extends SmugBasicOperations {
	
	/**
	 * Both branches read image, so image must be non-null. With an album URL, /entry/ becomes
	 * /feed/api/ and /photoid/<image id> is appended. Without one, the image's User value is used
	 * with only the /entry/ replacement.
	 */
	public static JSONObject getEXIF(SmugMug smugMug, String sessionID, SmugAlbum album, SmugImage image) throws UserException {
		String baseurl = (String)album.get("URL");
		
		if (baseurl == null) {
			String self = (String)image.get("User");
			baseurl = self.replace("/entry/", "/feed/api/");
		}
		else {
			baseurl = baseurl.replace("/entry/", "/feed/api/");
			baseurl += "/photoid/" + image.get("id");
		}
		String xml = HttpHelpers.getHTTPGetData(smugMug, baseurl, sessionID);
		checkCaptcha(xml);
		JSONObject exif = parse(xml);

		return exif;
	}

	/**
	 * Each key is optional and keeps the SmugEXIF default when missing. A present key whose value
	 * getString rejects ends the whole conversion with a UserException carrying error_json.
	 */
	public static SmugEXIF fromJSON(JSONObject info) throws UserException {
		
		try {
			SmugEXIF exif = new SmugEXIF();
			
			if (info.has("Aperture"))
				exif.m_aperture = info.getString("Aperture");
			if (info.has("Make"))
				exif.m_make = info.getString("Make");
			if (info.has("Model"))
				exif.m_model = info.getString("Model");
			if (info.has("Exposure"))
				exif.m_exposure = info.getString("Exposure");
			if (info.has("Flash"))
				exif.m_flash = info.getString("Flash");
			if (info.has("FocalLength"))
				exif.m_focalLength = info.getString("FocalLength");
			if (info.has("ISO"))
				exif.m_ISO = info.getString("ISO");
			if (info.has("Time"))
				exif.m_time = info.getString("Time");
			if (info.has("Width"))
				exif.m_width = info.getString("Width");
			if (info.has("Height"))
				exif.m_height = info.getString("Height");
			if (info.has("Size"))
				exif.m_size = info.getString("Size");
			if (info.has("Title"))
				exif.m_title = info.getString("Title");

			return(exif);
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	
	
	
	
	
	/**
	 * Any parse failure is printed and yields an empty object, which fromJSON turns into a
	 * SmugEXIF with nothing set.
	 */
	public static JSONObject parse(String xml) {
		JSONObject info;
		try {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
		    SAXParser sp = spf.newSAXParser();
		    
		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    /* Resolve external entities to nothing. */
		    xr.setEntityResolver(new EntityResolver() {
		    	// External entities resolve to empty input, so only the given string is parsed.
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });

		    /* Create a new ContentHandler and apply it to the XML-Reader*/
		    EXIFHandler handler = new EXIFHandler();
		    xr.setContentHandler(handler);
		    
		    /* Parse the xml-data. */
		    xr.parse(new InputSource(new StringReader(xml)));
		    /* Parsing has finished. */
	    
		    info = handler.m_info;
		} catch (Throwable e) {
			e.printStackTrace();
			info = new JSONObject();
		}
	    
		return(info);
	}
}
