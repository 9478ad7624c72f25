/*
 * Posts comments to, and reads comment feeds from, an album or photo. addComment and getComments
 * build the same feed URL from the album's URL or the image's User value. addComment then sends an
 * Atom entry through the POST helper getHTTPData, while getComments does a GET through HttpHelpers
 * and hands the XML to parse. parse runs a namespace-aware SAX pass with CommentHandler and
 * returns a JSONArray, which fromJSON turns into SmugComment objects, so callers use getComments
 * and then fromJSON.
 */
package com.bravazo.shutterfolio.operations;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugComment;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugCommentOperations extends SmugBasicOperations {
	
	/**
	 * Only 200 is named; getHTTPData also accepts 201 as success for the POST.
	 */
	private final static int HTTP_STATUS_OK = 200;
	

	public static void addComment(SmugMug smugMug, String sessionID, SmugAlbum album, SmugImage image, String comment) throws UserException {
		String baseurl = (String)album.get("URL");
		
		// With no album URL the image supplies the base, so image must then be non-null. Either
		// way /entry/ becomes /feed/api/, so a URL ending in /entry/user/u turns into
		// /feed/api/user/u. The album branch then appends /albumid/<album id> when no image is
		// given, else /photoid/<image id>.
		if (baseurl == null) {
			String self = (String)image.get("User");
			baseurl = self.replace("/entry/", "/feed/api/");
		}
		else {
			baseurl = baseurl.replace("/entry/", "/feed/api/");
			if (image == null)
				baseurl += "/albumid/" + album.get("id");
			else
				baseurl += "/photoid/" + image.get("id");
		}
		// The text passes through HttpHelpers.forXML before it goes into content; the category
		// element marks the entry's kind as a comment.
		String data = "<entry xmlns='http://www.w3.org/2005/Atom'><content>" + HttpHelpers.forXML(comment) + "</content>" +
		"<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#comment'/></entry>";
		
		// Authorizes with the account's current session; the response is only passed to
		// checkCaptcha.
		String xml = getHTTPData(smugMug.getAccount().getSession(), baseurl, data);
		checkCaptcha(xml);
	}
	
	/**
	 * Builds the URL the same way as addComment, so the same null rules hold.
	 */
	public static JSONArray getComments(SmugMug smugMug, String sessionID, SmugAlbum album, SmugImage image) throws UserException {
		String baseurl = (String)album.get("URL");
		
		if (baseurl == null) {
			String self = (String)image.get("User");
			baseurl = self.replace("/entry/", "/feed/api/");
		}
		else {
			baseurl = baseurl.replace("/entry/", "/feed/api/");
			if (image == null)
				baseurl += "/albumid/" + album.get("id");
			else
				baseurl += "/photoid/" + image.get("id");
		}
		// Limits the feed to comment entries and caps it at 200. This is the only query string, so
		// it starts with ?.
		baseurl += "?kind=comment&max-results=200";
		String xml = HttpHelpers.getHTTPGetData(smugMug, baseurl, sessionID);
		checkCaptcha(xml);
		// parse swallows errors, so bad XML gives an empty array rather than an exception.
		JSONArray array = parse(xml);

		return array;
	}

	/**
	 * Id, Text and User are required: a missing one makes getString throw, and the whole list is
	 * dropped with a UserException, not just that entry. Date and Thumbnail stay null when absent.
	 */
	public static List<SmugComment> fromJSON(JSONArray array) throws UserException {
		
		try {
			int size = array.length();
			List<SmugComment> list = new ArrayList<SmugComment>(size);
			
			for (int ii = 0; ii < size; ++ii) {
				JSONObject comment = array.getJSONObject(ii);
				String id = comment.getString("Id");
				String date = null;
				if (comment.has("Date"))
					date = comment.getString("Date");
				String text = comment.getString("Text");
				String user = comment.getString("User");
				
				String thumbnail = null;
				if (comment.has("Thumbnail"))
					thumbnail = comment.getString("Thumbnail");
				
				list.add(new SmugComment(id, date, text, user, thumbnail));
			}
			return(list);
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	
	/**
	 * The handler's m_comments, filled during the SAX pass, becomes the result. Any failure,
	 * including null input, is printed and replaced by an empty array, so callers cannot tell an
	 * empty feed from a broken one.
	 */
	public static JSONArray parse(String xml) {
		
		JSONArray comments;
		try {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
		    SAXParser sp = spf.newSAXParser();
		    
		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    /* Resolve external entities to nothing. */
		    xr.setEntityResolver(new EntityResolver() {
		    	// Each external entity is answered with empty input, so nothing beyond the given
		    	// string is read.
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });

		    /* Create a new ContentHandler and apply it to the XML-Reader*/
		    CommentHandler handler = new CommentHandler();
		    xr.setContentHandler(handler);
		    
		    /* Parse the xml-data. */
		    xr.parse(new InputSource(new StringReader(xml)));
		    /* Parsing has finished. */
	    
		    comments = handler.m_comments;
		} catch (Throwable e) {
			e.printStackTrace();
			comments = new JSONArray();
		}
	    
		return(comments);
	}
	
	
	/**
	 * Synchronized on the class, so POSTs from different threads run one at a time. The URL is
	 * passed through HttpHelpers.rebase first, and each call builds a new client.
	 */
	protected synchronized static String getHTTPData(String session, String url, String data) throws UserException {
		url = HttpHelpers.rebase(url);
		ByteArrayOutputStream stream;
		try {
			HttpClient client = new DefaultHttpClient();

			HttpPost http = new HttpPost(url);
			http.setEntity(new StringEntity(data, "utf8"));

			http.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
			http.setHeader("Content-Type", "application/atom+xml");
			http.setHeader("GData-Version", "2");
			
			if (session != null)
				http.setHeader("Authorization", "GoogleLogin auth=" + session);
			
			HttpResponse response = client.execute(http);
			StatusLine status = response.getStatusLine();
			SmugMug.log("HTTP call status: " + status);
			if (status.getStatusCode() != HTTP_STATUS_OK && status.getStatusCode() != 201) {
				throw new UserException(status.getStatusCode(), R.string.error_badhttp, null);
			}
			// The whole body is buffered in memory before the entity is consumed and detached from
			// the response.
			HttpEntity httpEntity = response.getEntity();
			stream = new ByteArrayOutputStream();
			httpEntity.writeTo(stream);
			httpEntity.consumeContent();
			response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (UserException e) {
			throw e;
		} catch (Throwable e) {
			SmugMug.log("Throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		}
		if (Constants.DEBUG_HTTP) {
			try{
				SmugMug.log("HTTP response data: " + new String(stream.toByteArray(), "UTF-8"));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Decoded with the platform default charset, while the debug log above decodes as UTF-8.
		return(new String(stream.toByteArray()));
	}
}
