/*
 * Performs the app's HTTP calls and the file and text work around them. Each request method passes
 * its URL through rebase and builds a new DefaultHttpClient with 20-second connect and read
 * timeouts and redirects turned off. It sets a session header, runs the request and reads the
 * whole body, either into memory as text or, for images, into a file. Error statuses are logged
 * with their body and then turned by processStatusCode into a UserException carrying a string
 * resource; lower-level exceptions are wrapped the same way. Downloaded images may be shrunk
 * through loadResizedBitmap and rewritten as JPEG, while forXML and mkdirs are standalone helpers.
 */
package com.bravazo.shutterfolio.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.ICancelTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds only static helpers; the only outside state they read is the system property used by
 * rebase.
 */
public class HttpHelpers {
	/**
	 * Sends a plain form POST with no session header, no login handling and no PUT.
	 */
	public static String getHTTPPostData(String sUrl, Map<String,String> params) throws UserException {
		return getHTTPPostData(sUrl, params, null, null, false);
	}

	/**
	 * With the system property shutterfolio.server set (for example http://127.0.0.1:8099), a
	 * request goes to that base address in place of the scheme and host that the code wrote.
	 */
	public static String rebase(String url) {
		// The property is read on every call, so a change takes effect at the next request.
		String base = System.getProperty("shutterfolio.server");
		if (base == null || base.isEmpty() || url == null)
			return url;
		return url.replaceFirst("^https?://[^/]+", base);
	}

	/**
	 * Forwards with put false, so the body is chosen between the form parameters and xml.
	 */
	public static String getHTTPPostData(String sUrl, Map<String,String> params, String session, String xml, boolean login) throws UserException {
		return getHTTPPostData(sUrl, params, session, xml, login, false);
	}

	/**
	 * Returns the response body as text, but with login true an error status of 400 or more
	 * returns the error body instead of throwing. When put is set, xml is sent by PUT. Otherwise
	 * non-null params are form-encoded into a POST, and failing that xml is posted as Atom.
	 */
	public static String getHTTPPostData(String sUrl, Map<String,String> params, String session, String xml, boolean login, boolean put) throws UserException {
		sUrl = rebase(sUrl);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
			// With redirects off, a 3xx response is not followed; processStatusCode lets it
			// through and its body becomes the result.
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpProtocolParams.setUserAgent(httpParameters, "com.bravazo.shutterfolio/1.0");
			// Starts as a POST and is replaced when put is set; the casts below depend on which
			// branch built it.
			HttpUriRequest request = new HttpPost(sUrl);
			if(put)
			{
				request = new HttpPut(sUrl);
				((HttpPut)request).setEntity(new StringEntity(xml, "UTF-8"));
				request.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");
			}
			else if (params != null) {
				// Each map entry becomes one form field, in the order the map's keys iterate.
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(params.size());
				Iterator<String> i = params.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					nvps.add(new BasicNameValuePair(key, params.get(key)));
				}
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps));
			}
			else {
				((HttpPost) request).setEntity(new StringEntity(xml, "UTF-8"));
				request.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");
			}
			request.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
			if (session != null) {
				// Sent only when a session is given, unlike getHTTPGetData, which always sets this
				// header.
				request.setHeader("X-OPENFLY-Authorization", "SFLY user-auth=" + session);
				SmugMug.log("using session");
			}
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (Constants.DEBUG)
				SmugMug.log("HTTP call to " + sUrl + " status: " + status);
			// now get the result
			if (status.getStatusCode() >= 400)  {
				// The error body is drained first so it can be logged, and the entity is then
				// cleared.
				HttpEntity entity = response.getEntity();
		    	InputStream inputStream = entity.getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
		    	// Read response into a buffered stream
		    	byte[] baBuffer = new byte [512];
		    	while(true){
		    		int buffer = inputStream.read(baBuffer);
		    		if(buffer == -1) {
		    			break;
		    		}
		    		content.write(baBuffer, 0, buffer);
		    	}
		    	inputStream.close();
		    	response.setEntity(null);
	        	// Decoded with the platform default charset, unlike the GET path, which uses
	        	// UTF-8.
	        	String ret = new String(content.toByteArray());
				SmugMug.log("error response: " + ret);
				// a login call hands the error body back to the caller
				if (login)
					return ret;
			}
			// For calls that are not logins, this throws for 400, 401, 403, 404, 509 and anything
			// above 404; statuses below 400 go on to the body read.
			processStatusCode(status.getStatusCode());
			HttpEntity entity = response.getEntity();
	    	InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
	    	// Read response into a buffered stream
	    	byte[] baBuffer = new byte [512];
	    	while(true){
	    		int buffer = inputStream.read(baBuffer);
	    		if(buffer == -1) {
	    			break;
	    		}
	    		content.write(baBuffer, 0, buffer);
	    	}
	    	inputStream.close();
			// consumeContent releases what the entity still holds once the stream is read.
			entity.consumeContent();
	    	response.setEntity(null);
	    	if (Constants.DEBUG_HTTP)
	    		SmugMug.log("HTTP response data: " + new String(content.toByteArray()));
	    	return new String(content.toByteArray());
			
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} 
		catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		}
		catch (UserException e) {
			// A UserException is rethrown unchanged so the status and message set by
			// processStatusCode survive; otherwise the Throwable catch below would rewrap it as a
			// generic I/O error.
			SmugMug.log(" rethrow userexception", e);
			throw e;		
		}
		catch (Throwable e) {
			// Any other failure, such as a timeout or IOException, becomes error_ioexception.
			SmugMug.log(" http helpers throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		} 
	}
	
	/**
	 * Sends a GET with no body and no delete.
	 */
	public static String getHTTPGetData(SmugMug smugMug, String sUrl, String session) throws UserException {
		return getHTTPGetData(smugMug, sUrl, session, false);
	}

	/**
	 * readLine strips line endings, so the lines are joined with no separator. On IOException the
	 * stack trace is printed and the text read so far is returned.
	 */
	private static StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();
		
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) { 
				total.append(line); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Return full string
		return total;
	}

	/**
	 * With delete true, a DELETE is sent instead of a GET.
	 */
	public static String getHTTPGetData(SmugMug smugMug, String sUrl, String session, boolean delete) throws UserException {
		return getHTTPGetData(smugMug, sUrl, session, delete, null);
	}
	
	/**
	 * Returns the body decoded as UTF-8. With delete it sends a DELETE; otherwise a non-null xml
	 * is sent as the body of a PATCH; otherwise it sends a GET that asks for gzip.
	 */
	public static String getHTTPGetData(SmugMug smugMug, String url, String session, boolean delete, String xml) throws UserException {
		// Declared final because the anonymous PATCH request below reads it.
		final String sUrl = rebase(url);
		// Declared outside the try so the decoding after it can use it; every path out of the try
		// either assigns it or throws.
		ByteArrayOutputStream content;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpProtocolParams.setUserAgent(httpParameters, "com.bravazo.shutterfolio/1.0");
			HttpUriRequest request = new HttpGet(sUrl);
			// This header belongs to the GET object and is lost when delete or xml replaces the
			// request.
			request.setHeader("Content-Type", "text/plain; charset=UTF-8");
			if(delete) {
				request = new HttpDelete(sUrl);
			} else if(xml != null) {
				// PATCH request carrying the xml as its body
				request = new HttpEntityEnclosingRequestBase() {
					@Override
					public URI getURI() {
						// The anonymous subclass supplies the PATCH method name and the rebased
						// URI, built on each call from the captured sUrl.
						return URI.create(sUrl);
					}
					@Override
					public String getMethod() {
						return "PATCH";
					}
				};
				((HttpEntityEnclosingRequestBase)request).setEntity(new StringEntity(xml, "UTF-8"));
				request.setHeader("Content-Type", "application/xml; charset=UTF-8");
			} else {
				// Only plain GETs ask for gzip, but the reads below check Content-Encoding on
				// every response.
				request.setHeader("Accept-Encoding", "gzip");
			}
			request.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
			request.setHeader("X-OPENFLY-Authorization", "SFLY user-auth=" + session);
			HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
			StatusLine status = response.getStatusLine();
			if (Constants.DEBUG)
				SmugMug.log("HTTP call to " + sUrl + " status: " + status);
			// now get the result
			if (status.getStatusCode() == 400) {
				// A 400 is read for its body: text containing "bad timestamp", in any case,
				// becomes error_invalidtime. Otherwise processStatusCode below raises
				// error_badhttp.
				SmugMug.log("Experienced bad status code=" + status.getStatusCode());
				SmugMug.log("HTTP Status: " + status);
				HttpEntity errorEntity = response.getEntity();

				InputStream inputStream = errorEntity.getContent();
		        // The stream is unzipped only when the response declares gzip encoding.
		        if ((errorEntity.getContentEncoding() != null) && "gzip".equalsIgnoreCase(errorEntity.getContentEncoding().getValue())) {
		            inputStream = new GZIPInputStream(inputStream);
		        }
				ByteArrayOutputStream errorContent = new ByteArrayOutputStream();

				// Read response into a buffered stream
				byte[] readBuffer = new byte[512];
				while (true) {
					int readBytes = inputStream.read(readBuffer);
					if (readBytes == -1) {
						break;
					}
					errorContent.write(readBuffer, 0, readBytes);
				}
				inputStream.close();
				response.setEntity(null);

				String body = new String(errorContent.toByteArray());

				if (body != null && body.toLowerCase().contains("bad timestamp")) {
					throw new UserException(400, R.string.error_invalidtime, null);
				}
			} else if (status.getStatusCode() >= 400) {
				// Other error statuses only log their body here; processStatusCode then throws.
				SmugMug.log("Experienced bad status code=" + status.getStatusCode());
				SmugMug.log("HTTP Status: " + status);
				HttpEntity errorEntity = response.getEntity();

				InputStream inputStream = errorEntity.getContent();
		        if ((errorEntity.getContentEncoding() != null) && "gzip".equalsIgnoreCase(errorEntity.getContentEncoding().getValue())) {
		            inputStream = new GZIPInputStream(inputStream);
		        }
				ByteArrayOutputStream errorContent = new ByteArrayOutputStream();
				// Read response into a buffered stream
				byte[] readBuffer = new byte[512];
				while (true) {
					int readBytes = inputStream.read(readBuffer);
					if (readBytes == -1) {
						break;
					}
					errorContent.write(readBuffer, 0, readBytes);
				}
				inputStream.close();
				response.setEntity(null);
				String data = new String(errorContent.toByteArray());
				SmugMug.log("Response: " + data);
			}
			processStatusCode(status.getStatusCode());
			HttpEntity entity = response.getEntity();
	    	InputStream inputStream = entity.getContent();
	        // Success bodies are unzipped by the same Content-Encoding test as the error bodies.
	        if ((entity.getContentEncoding() != null) && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
	            inputStream = new GZIPInputStream(inputStream);
	        }

			content = new ByteArrayOutputStream();
	    	// Read response into a buffered stream
	    	byte[] baBuffer = new byte [512];
	    	while(true){
	    		int buffer = inputStream.read(baBuffer);
	    		if(buffer == -1) {
	    			break;
	    		}
	    		content.write(baBuffer, 0, buffer);
	    	}
	    	inputStream.close();
	    	entity.consumeContent();
	    	response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} 
		catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		}
		catch (UserException e) {
			SmugMug.log(" http helpers throwable", e);
			throw e;		
		}
		catch (Throwable e) {
			SmugMug.log("Exception while making http call: " + e, e);
			throw new UserException(R.string.error_ioexception, e);
		} 
		// Decoding sits outside the main try, so an encoding failure is only logged and null is
		// returned.
		try {
			if (Constants.DEBUG_HTTP)
				SmugMug.log("HTTP response data: " + new String(content.toByteArray(), "UTF-8"));
			return new String(content.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			SmugMug.log("", e);
		}
		
		return null;
	}

	/**
	 * Downloads without the user flag, so a matching URL is resized after download.
	 */
	public static void getImage(Context context, ICancelTask task, String session, File file, String sUrl) throws UserException {
		getImage(context, task, session, file, sUrl, false);
	}
	
	/**
	 * Saves the image at sUrl into file unless the file already exists or the task is cancelled;
	 * in both cases it returns without error.
	 */
	public static void getImage(Context context, ICancelTask task, String session, File file, String sUrl, boolean user) throws UserException {
		sUrl = rebase(sUrl);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		HttpClientParams.setRedirecting(httpParameters, false);
		HttpProtocolParams.setUserAgent(httpParameters, "com.bravazo.shutterfolio/1.0");

		HttpClient client = new DefaultHttpClient(httpParameters);
	
		HttpUriRequest request = new HttpGet(sUrl);
		request.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
		request.setHeader("GData-Version", "2");
		// The session token goes into the Authorization header as given.
		request.setHeader("Authorization", 	"GoogleLogin auth=" + session);
		// Cancellation is checked before the request, after it and before writing, and each check
		// returns quietly.
		if (task != null && task.isCancelled())
			return;
		try {
			HttpResponse response;
			StatusLine status;
			HttpEntity entity;
			InputStream inputStream;
			BufferedOutputStream outputStream;
			
			String pathname = file.getAbsolutePath();
			// Keeps the path up to the last slash, so "/x/y/pic.jpg" gives "/x/y/", which mkdirs
			// creates along with any missing parents.
			pathname = pathname.substring(0, pathname.lastIndexOf('/') + 1);
			File path = new File(pathname);
			path.mkdirs();
		
			// An existing file counts as already downloaded, so no request is made.
			if (file.length() > 0 || file.exists()) {
				// already fetched
			 	return;
			}

			// now get the result
			response = client.execute(request);
			if (task != null && task.isCancelled()) {
				return;
			}

			status = response.getStatusLine();
			if (Constants.DEBUG)
				SmugMug.log("HTTP call to " + sUrl + " status: " + status);
			// The body tells which auth failure occurred: "captcharequired" goes to checkCaptcha,
			// "invalidsecondfactor" gives error_twofactor and anything else gives
			// error_invalidsession. If checkCaptcha returns, processStatusCode below still throws
			// for 401 or 403.
			if (status.getStatusCode() == 401 || status.getStatusCode() == 403) {
				SmugMug.log("Experienced bad status code=" + status.getStatusCode());
		    	inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
		    	// Read response into a buffered stream
		    	byte[] readBuffer = new byte [512];
		    	while(true){
		    		int readBytes = inputStream.read(readBuffer);
		    		if(readBytes == -1) {
		    			break;
		    		}
		    		content.write(readBuffer, 0, readBytes);
		    	}
		    	inputStream.close();
		    	response.setEntity(null);
	        	String data = new String(content.toByteArray());
	        	if (data == null || data.toLowerCase().contains("captcharequired")) {
	        		SmugBasicOperations.checkCaptcha(data);
	        	} else if (data.toLowerCase().contains("invalidsecondfactor")) {
					throw new UserException(403, R.string.error_twofactor, null);
	        	} else {
	        		throw new UserException(403, R.string.error_invalidsession, null);
	        	}
			} else if (status.getStatusCode() == 404) {
				// A 404 here maps to error_image404 rather than processStatusCode's
				// error_usernotfound.
				throw new UserException(status.getStatusCode(), R.string.error_image404, null);
			}
			processStatusCode(status.getStatusCode());
			entity = response.getEntity();
			inputStream = entity.getContent();
			if (task != null && task.isCancelled()) {
				inputStream.close();
				entity.consumeContent();
				response.setEntity(null);
				return;
			}
			// Checked again after the request: if the file appeared meanwhile, the response is
			// discarded and the file is kept.
			if (file.length() > 0 || file.exists()) {
				inputStream.close();
				entity.consumeContent();
				response.setEntity(null);
				// already fetched
				return;
			}
			// Opening the stream creates the file or truncates it.
			FileOutputStream fos = new FileOutputStream(file);
			outputStream = new BufferedOutputStream(fos, 1024);
			byte[] buffer = new byte[1024];
			try {
	    	while(true){
	    		int bufferLength = inputStream.read(buffer);
	    		if(bufferLength == -1) {
	    			break;
	    		}
	    		outputStream.write(buffer, 0, bufferLength);
	    	}
			} catch (IOException e) {
				// a file cut short would count as already fetched next time
				fos.close();
				file.delete();
				// Rethrown to the outer IOException handler, which picks the message.
				throw e;
			}
	    	outputStream.flush();
	    	fos.flush();
	        outputStream.close();
	        fos.close();
		    inputStream.close();
		    entity.consumeContent();
	    	response.setEntity(null);
			
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} 
		catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		}
		catch (IOException e) {
			// A parent directory that cannot be written gives error_nostorage; any other
			// IOException gives error_ioexception.
			File pth = new File(file.getParent());
			if (pth == null || !pth.canWrite())
				throw new UserException(R.string.error_nostorage);		
			else {
				SmugMug.log("IOException", e);
				throw new UserException(R.string.error_ioexception, e);
			}
		} 
		// Resizing happens only for URLs containing "procsrserv" when user is false; other
		// downloads stay as received.
		if (sUrl.contains("procsrserv") && !user) {
			try
			{
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				int rWidth = dm.widthPixels;
				int rHeight = dm.heightPixels;

				// shrink large downloads to a size based on the larger screen side
				if (file.length() > 60 * 1024) {
					// Only files over 60 KB (61440 bytes) reach here. For a 1280x800 display the
					// larger side is 1280, which falls in the under-1300 band and becomes 1400. A
					// side of 1920 becomes 2052, and any side under 600 becomes 720.
					int screen = (rWidth > rHeight ? rWidth : rHeight);
					if (screen < 600)
						screen = 720;
					else if (screen < 700)
						screen = 820;
					else if (screen < 900)
						screen = 1024;
					else if (screen < 1024)
						screen = 1281;
					else if (screen < 1300)
						screen = 1400;
					else
						screen += 132;
					// A null result means the file could not be decoded, and it then stays as
					// downloaded.
					Bitmap bm = loadResizedBitmap(file, screen, rWidth, rHeight, true);
					if (bm != null) {
						try {
							// Opening the stream truncates the file before compressing. The
							// bitmap is already decoded in memory, so the original bytes are no
							// longer needed. The output is a JPEG at quality 90.
							FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
							BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
							bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
							bos.flush();
							bos.close();
						} catch (Exception e) {
							// A compress failure is only logged; the bitmap is still recycled
							// below.
							SmugMug.log("", e);
						}
						// recycle frees the bitmap's pixel memory without waiting for garbage
						// collection.
						bm.recycle();
					}
				}
			} catch (Throwable e) {
				// Any failure while resizing deletes the file, since an existing file would
				// otherwise count as a finished download next time.
				file.delete();
				throw new UserException(R.string.error_ioexception, e);
			}
		}
	}

	/**
	 * Decodes the file scaled down so neither side exceeds maxSize, and returns null if it cannot
	 * be decoded. A first bounds-only pass reads the dimensions, then the sample size grows by one
	 * until both sides fit. It is synchronized, so only one decode runs at a time.
	 */
	public synchronized static Bitmap loadResizedBitmap(File cache, int maxSize, int widthDP, int heightDP, boolean retainDensity) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cache.getAbsolutePath(), options);
		// A file that cannot be decoded leaves the dimensions at zero or below, so null is
		// returned.
		if (options.outHeight > 0 && options.outWidth > 0) {
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// For a 4000x3000 image with maxSize 1400, a sample size of 2 still gives 2000 wide,
			// while 3 gives 1333x1000, so inSampleSize ends at 3.
			while (true) {
				if (options.outWidth / options.inSampleSize > maxSize || options.outHeight / options.inSampleSize > maxSize) {
					options.inSampleSize++;
				} else {
					break;
				}
			}
			SDKHelper.setHighQuality(options);
			bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath(), options);
		}
		return bitmap;
	}
	
	/**
	 * Creates directory p one level at a time and logs storage diagnostics along the way; it does
	 * nothing if p already exists.
	 */
	public static void mkdirs(String p) {
		File path = new File(p);
		SmugMug.log("Does path exist? " + path.exists() + " readable: " + path.canRead() + " writable: " + path.canWrite() + " isDirectory: " + path.isDirectory());
		if (!path.exists()) {
			File f = new File("/mnt/emmc");
			SmugMug.log("For /mnt/emmc, exists: " + f.exists() + " readable: " + f.canRead() + " writable: " + f.canWrite() + " isDirectory: " + f.isDirectory());
			String one = p.substring(0, p.indexOf("/files") + 6);
			f = new File(one);
			SmugMug.log("For " + one + ", exists: " + f.exists() + " readable: " + f.canRead() + " writable: " + f.canWrite() + " isDirectory: " + f.isDirectory());

			// For "/a/b/c" it calls mkdir on "/a/", "/a/b/" and "/a/b/c/" in order; levels that
			// already exist just log false.
			StringTokenizer tok = new StringTokenizer(p, "/");
			String candidate = "/";
			while (tok.hasMoreTokens()) {
				String next = tok.nextToken();
				candidate += next + "/";
				File p2 = new File(candidate);
				boolean res = p2.mkdir();
				SmugMug.log(" mkdir: " + candidate + " result: " + res);
			}
		}
	}

	/**
	 * Escapes the five XML special characters and returns "" for null. For example, a<b & 'c'
	 * becomes a&lt;b &amp; &#039;c&#039;.
	 */
	public static String forXML(String aText) {
		if (aText == null)
			return "";
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		char character = iterator.current();
		while (character != CharacterIterator.DONE) {
			if (character == '<') {
				result.append("&lt;");
			}
			else if (character == '>') {
				result.append("&gt;");
			}
			else if (character == '\"') {
				result.append("&quot;");
			}
			else if (character == '\'') {
				result.append("&#039;");
			}
			else if (character == '&') {
				result.append("&amp;");
			}
			else {
				// the char is not a special one
				// add it to the result as is
				result.append(character);
			}
			// The loop ends when next() returns DONE past the last character; an empty string
			// yields DONE at once, giving "".
			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Maps an HTTP status to a UserException and returns normally for codes below 400 and for 402.
	 * The specific codes are checked before the above-404 catch-all, so 509 gets error_limited
	 * while 410 or 500 gets error_badhttp.
	 */
	public static void processStatusCode(int rc) throws UserException {
		SmugMug.log("rc: " + rc);
		if (rc == 400) {
			throw new UserException(rc,  R.string.error_badhttp, null);
		}
		if (rc == 401) {
			throw new UserException(rc,  R.string.error_invalidsession, null);
		}
		if (rc == 403) {
			// A 403 maps to error_missingparm here; getImage handles its own 401 and 403 before
			// calling this.
			throw new UserException(rc,  R.string.error_missingparm, null);
		}
		if (rc == 404) {
			throw new UserException(rc,  R.string.error_usernotfound, null);
		}
		if (rc == 509) {
			throw new UserException(rc,  R.string.error_limited, null);
		}
		if (rc > 404) {
			throw new UserException(rc,  R.string.error_badhttp, null);
		}
	}
}
