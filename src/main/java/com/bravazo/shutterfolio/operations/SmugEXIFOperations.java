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
	 * Fetches the photo entry whose EXIF data the handler extracts. image must be non-null on both
	 * paths, since its User link or its id builds the URL.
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
		JSONObject stats = parse(xml);

		return stats;
	}

	/**
	 * Every key is optional, and an absent one leaves that field as the new SmugEXIF set it. All
	 * values are read as strings, including Width, Height and Size.
	 */
	public static SmugEXIF fromJSON(JSONObject stats) throws UserException {
		
		try {
			SmugEXIF ss = new SmugEXIF();
			
			if (stats.has("Aperture"))
				ss.m_aperture = stats.getString("Aperture");
			if (stats.has("Make"))
				ss.m_make = stats.getString("Make");
			if (stats.has("Model"))
				ss.m_model = stats.getString("Model");
			if (stats.has("Exposure"))
				ss.m_exposure = stats.getString("Exposure");
			if (stats.has("Flash"))
				ss.m_flash = stats.getString("Flash");
			if (stats.has("FocalLength"))
				ss.m_focalLength = stats.getString("FocalLength");
			if (stats.has("ISO"))
				ss.m_ISO = stats.getString("ISO");
			if (stats.has("Time"))
				ss.m_time = stats.getString("Time");
			if (stats.has("Width"))
				ss.m_width = stats.getString("Width");
			if (stats.has("Height"))
				ss.m_height = stats.getString("Height");
			if (stats.has("Size"))
				ss.m_size = stats.getString("Size");
			if (stats.has("Title"))
				ss.m_title = stats.getString("Title");

			return(ss);
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	
	
	
	
	
	/**
	 * Any parse failure is printed and yields an empty object, which fromJSON turns into a
	 * SmugEXIF with no field set.
	 */
	public static JSONObject parse(String xml) {
		JSONObject m_info;
		try {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
		    SAXParser sp = spf.newSAXParser();
		    
		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    /* Resolve external entities to nothing. */
		    xr.setEntityResolver(new EntityResolver() {
		    	// Returning empty input stops the parser from fetching external DTDs or entities.
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });

		    /* Create a new ContentHandler and apply it to the XML-Reader*/
		    EXIFHandler myExampleHandler = new EXIFHandler();
		    xr.setContentHandler(myExampleHandler);
		    
		    /* Parse the xml-data. */
		    xr.parse(new InputSource(new StringReader(xml)));
		    /* Parsing has finished. */
	    
		    m_info = myExampleHandler.m_info;
		} catch (Throwable e) {
			e.printStackTrace();
			m_info = new JSONObject();
		}
	    
		return(m_info);
	}
}
