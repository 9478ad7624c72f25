/*
 * Builds signed requests for the SmugMug JSON API, runs them with Apache HttpClient and returns
 * the parsed JSONObject. callJSON builds the query URL, adds "method" to the caller's map and
 * passes both to getHTTPData. getHTTPData sends a gzip-accepting GET, or, when a local file is
 * given, POSTs the file with each parameter as an X-Smug- header. Signing is separate: sign hashes
 * the sorted parameters with the app credentials via computeSum, and appendData attaches the
 * matching app id, timestamp and signature to a URL. Timestamps come from getTime, which shifts
 * the local clock by a server offset fetched once and kept in TIME_OFFSET.
 */
package com.bravazo.shutterfolio.http;

import android.net.Uri;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpers
{
	private static final int  HTTP_STATUS_OK				= 200;
	/**
	 * Cached result of getTimeOffset in seconds; getTime fills it on first use and reuses it
	 * afterwards, so every later timestamp in the process shares one offset.
	 */
	private static long TIME_OFFSET = -1; // -1 is not set
	
	// difference in seconds between the local clock and the server clock, 0 if unknown
	private static long getTimeOffset(){
		// Local seconds minus the server seconds read from the first response line; e.g. local
		// 1000 and server 990 give 10, which getTime then subtracts. Any failure, including a
		// non-numeric line or an empty response, yields 0, so the local clock is used unchanged.
		long stamp = System.currentTimeMillis() / 1000L;
		try {
            URL timeUrl = new URL(HttpHelpers.rebase("http://api.photobucket.com/time"));
            BufferedReader in = new BufferedReader(new InputStreamReader(timeUrl.openStream()));
            String timestamp = in.readLine();
            in.close();
            if (timestamp != null) {
	            stamp = stamp - Long.parseLong(timestamp);
            } else {
            	stamp = 0;
            }
        } catch (Throwable e) {
        	SmugMug.log("Unable to obtain timestamp", e);
        	stamp = 0;
        }
        return stamp;
	}
	
	/**
	 * Maps a nibble 0..15 to one uppercase hex digit: 9 gives '9', 10 gives 'A', 15 gives 'F';
	 * callers must keep v in that range.
	 */
	private static final String toHex(int v)
	{
		if (v < 10)
			return (new StringBuffer().append((char)('0' + v))).toString();
		else
			return (new StringBuffer().append((char)('A' + (v - 10)))).toString();
	}

	/**
	 * Returns the MD5 digest of the string's bytes in the platform default charset as 32 uppercase
	 * hex characters, or an empty string if MD5 is unavailable.
	 */
	public static final String computeSum(String data)
	{
		if (data == null)
			throw new IllegalArgumentException("Input cannot be null!");
		
		String result = "";
		try
		{
			StringBuffer sbuf = new StringBuffer();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] rawBytes = md.digest(data.getBytes());
			for (int i = 0; i < rawBytes.length; i++)
			{
				int byteValue = rawBytes[i];
				// map negative bytes to their unsigned value
				if (byteValue < 0)
					byteValue = Math.abs(byteValue)-1 ^ 255;
				
				// High nibble first, then low, e.g. 167 (0xA7) gives "A" then "7".
				sbuf.append(toHex(byteValue >>> 4) + toHex(byteValue & 0x0F));
			}
			result = sbuf.toString();
		}
		catch(NoSuchAlgorithmException x)
		{
			SmugMug.log("", x);
		}
		return result;
	}




	/**
	 * TreeMap iterates keys in sorted order, so {b=2, a=1} becomes "a=1&b=2". The app id, hash
	 * method and serveroffset (used as the timestamp) are appended, and the API key, method, '?'
	 * and that string are hashed together. Values go in raw, not encoded.
	 */
	public static String sign(String method, TreeMap<String, String> parms, String serveroffset)
	{
		String variables = "";

		Iterator<String> iterator = parms.keySet().iterator();
		boolean first = true;
		while(iterator.hasNext())
		{
			String key = iterator.next();
			String value = parms.get(key);
			if (first)
				variables += key + '=' + value;
			else
				variables += '&' + key + '=' + value;
			first = false;
		}
		
		String appdata = "oflyAppId=" + Constants.SMUGMUG_APPID + "&oflyHashMeth=MD5&oflyTimestamp=" + serveroffset;
		// first is still true only when parms was empty; the app data then stands alone, with no
		// leading '&'.
		if (first)
			variables = appdata;
		else
			variables += '&' + appdata;
		
		return computeSum(Constants.SMUGMUG_APIKEY+ method + '?' + variables);
	}
	
	public static String appendData(String method, String timestamp, String sig)
	{
		// The timestamp is URI-encoded because it travels in the URL. A method that already has a
		// query string gets '&', otherwise '?', e.g. "api" becomes "api?oflyAppId=...".
		String appdata = "oflyAppId=" + Constants.SMUGMUG_APPID + "&oflyHashMeth=MD5&oflyTimestamp=" + Uri.encode(timestamp) + "&oflyApiSig=" + sig;
		if (method.indexOf("?") == -1)
			appdata = '?' + appdata;
		else
			appdata = '&' + appdata;
		
		return method + appdata;
	}
	
	private static long getTime()
	{
		if (TIME_OFFSET == -1){
			TIME_OFFSET = getTimeOffset();
		}
		// Server-aligned Unix seconds: local seconds minus the cached offset.
		long stamp = (System.currentTimeMillis() / 1000L) - TIME_OFFSET;
		return stamp;
	}
	
	public static String getTimeStamp() throws UserException
	{
		// Converted back to milliseconds for Date; the pattern gives local time with milliseconds
		// and a numeric zone such as +0000.
		long time = getTime() * 1000;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return sdf.format(new Date(time));
	}
	

	public static JSONObject callJSON(String function, String method, Map<String, String> parms) throws UserException
	{
		return callJSON(function, method, parms, null);
	}
	public static JSONObject callJSON(String function, String method, Map<String, String> parms, String localfile) throws UserException
	{
		JSONObject results;

		// Keys and values are joined exactly as given, in the map's own iteration order.
		String ftotal = function + "?method=" + method;
		
		Iterator<String> keys = parms.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			String value = parms.get(key);
			ftotal += ("&" + key + "=" + value);
		}
		// Added after the URL is built, so it only reaches getHTTPData, where uploads send it as
		// an X-Smug-method header. parms must therefore be modifiable, and the caller sees the
		// extra entry afterwards.
		parms.put("method", method);
		
    	SmugMug.log("HTTP call to url: " + ftotal);
		String data;
		try {
			data = getHTTPData(function, ftotal, parms, localfile);
			results = new JSONObject(data);
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		
		return results;
	}
    
    /**
     * Uses a fresh client per call and returns the whole body decoded with the default charset.
     * urlString is used only for GET; uploads always go to the fixed upload endpoint.
     */
    protected static String getHTTPData(String functionName, String urlString, Map<String, String> parms, String file) throws UserException
    {
    	ByteArrayOutputStream baos = null;
    	try
    	{	    	
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are 20 s each. Redirects are not followed, so a 3xx reply
			// fails the 200 check below.
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpProtocolParams.setUserAgent(httpParameters, "com.bravazo.shutterfolio/1.0");
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpRequestBase request = new HttpGet(urlString);
			if (file != null){
				request = new HttpPost("http://upload.smugmug.com/photos/xmlrawadd.mg");
				// Content-MD5 comes from the caller's MD5Sum entry. Every entry, including that
				// one and callJSON's method, is also sent as an X-Smug- header.
				request.setHeader("Content-MD5", parms.get("MD5Sum"));
				request.setHeader("X-Smug-ResponseType", "JSON");
				request.setHeader("X-Smug-Version", "1.2.0");
				Iterator<String> iterator = parms.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
        			request.setHeader("X-Smug-" + key, parms.get(key));
				}
				FileEntity fe = new FileEntity(new File(file), "image/jpeg");
				((HttpPost)request).setEntity(fe);
			} else {
				// Only GET asks for gzip; decompression below is chosen by the response's
				// Content-Encoding, not by this request.
				request.setHeader("Accept-Encoding", "gzip");
			}
			request.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
			HttpResponse response = client.execute(request);
	
			StatusLine status = response.getStatusLine();
			if (Constants.DEBUG_HTTP)
				SmugMug.log("HTTP call to " + functionName + " status: " + status);
			// Any code other than 200, such as 204 or a redirect, becomes an error carrying that
			// code; the Throwable handler below rethrows it unchanged.
			if (status.getStatusCode() != HTTP_STATUS_OK)
			{
				throw new UserException(status.getStatusCode(), R.string.error_badhttp, null);
				
			}
	
			HttpEntity entity = response.getEntity();	
			InputStream content = entity.getContent();
			if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
				content = new GZIPInputStream(content);
			}
	
			if (content != null)
			{
    			baos = new ByteArrayOutputStream();
    			byte[] buffer = new byte[512];
    			int count;
    			while((count = content.read(buffer)) != -1)
    			{
    				baos.write(buffer, 0, count);
    			}
    			content.close();
    			// Releases the entity now that the body has been copied into baos.
    			entity.consumeContent();
    	    	response.setEntity(null);
			}
    	}
		catch(ClientProtocolException x)
		{
			SmugMug.log("ClientProtocolException", x);
			throw new UserException(R.string.error_clientprotocol, x);
		}
		catch(IllegalStateException x)
    	{
    		SmugMug.log("IllegalStateException", x);
    		throw new UserException(R.string.error_illegalstate, x);
    	}
    	catch(Throwable x)
    	{
    		// UserExceptions, like the bad-status one above, pass through as they are; anything
    		// else, such as an IOException from a timeout, becomes error_ioexception.
    		if (x instanceof UserException)
    			throw (UserException)x;
    		SmugMug.log("Throwable", x);
    		throw new UserException(R.string.error_ioexception, x);
    	}
    	if (Constants.DEBUG_HTTP)
			SmugMug.log("HTTP response data: " + new String(baos.toByteArray()));
		return new String(baos.toByteArray());
    }
}
