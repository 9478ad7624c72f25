/*
 * Uploads one image from an UploadData to a remote album over HTTP. upload logs in, finds the
 * album whose "id" matches the upload's album, and passes it to getHTTPData. getHTTPData turns the
 * upload's URI into a local file: a direct path, a copy of the content stream, or a re-encoded
 * JPEG. It then posts that file as a multipart request and records progress in the UploadData's
 * status, which is read and set under a lock on the UploadData itself. getRealPathFromURI is the
 * first step of that path resolution.
 */
package com.bravazo.shutterfolio.operations;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.ProgressMultipartEntity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SmugUploadOperations extends SmugBasicOperations
{
	private static final int HTTP_STATUS_OK = 200;
	
	/**
	 * Logs in before listing albums; if no album id equals m_album, nothing is posted and no error
	 * is raised.
	 */
	public static void upload(Context context, SmugMug smugMug, UploadData uploadData, String filename) throws UserException
	{
		login(context, smugMug.getAccount(), null);
		SmugAlbum[] albums = smugMug.getAlbums(context, 0, false);
		SmugAlbum album = null;
		for (SmugAlbum candidate : albums)
			if (uploadData.m_album.equals(candidate.get("id")))
			{
				album = candidate;
				break;
			}
		if (album != null)
		{
			String url = "https://up3.shutterfly.com/images";
			getHTTPData(smugMug.getAccount().getSession(), url, context, uploadData, album, filename);
		}
	}
	
	 public static String getRealPathFromURI(Context context, Uri contentUri) {
		 String result = null;
		 try
		 {
			 if (contentUri.toString().startsWith("file://"))
				 return contentUri.getPath();
		        String[] proj = { MediaStore.Images.Media.DATA };
		        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		        try 
		        {
			            int column_index = cursor
			                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			            cursor.moveToFirst();
			            result = cursor.getString(column_index);
		        } 
		        catch (Throwable th)
		        {
		        	SmugMug.log("", th);
		        }
		        finally
		        {
		        	if (cursor != null)
		        		cursor.close();
		        }
		 }
		 catch (Throwable th)
		 {
		 }
	        return result;
	    }
	
	/**
	 * Synchronized on the class, so only one call runs at a time. Returns the response body on 200
	 * or 201, returns an empty string if the upload was already stopped or failed before sending,
	 * and throws UserException otherwise.
	 */
	protected static synchronized String getHTTPData(String authenticationID, String url, Context context, UploadData data, SmugAlbum album, String filename) throws UserException
	{
		url = HttpHelpers.rebase(url);
		File file = null;
		boolean delete = false;
		String fn = getRealPathFromURI(context, Uri.parse(data.m_url));
		if (fn == null)
		{
			if (data.m_url.startsWith("content"))
			{
				try 
				{
					String name = null;
					// Only the display name is read from this query; it names the local copy.
					Cursor cursor = context.getContentResolver().query(Uri.parse(data.m_url) , null, null, null, null);
					try 
					{
						if (cursor != null && cursor.moveToFirst()) 
						{
						     name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						}
					}
					catch (Throwable th)
					{
						SmugMug.log("", th);
					}
					finally
					{
						if (cursor != null)
							cursor.close();
					} 
					// Keeps only the last path segment of the display name. A usable name has
					// "image" replaced by the current millisecond time, so "image_01.jpg" at time
					// 1000 becomes "1000_01.jpg". An empty, ".", ".." or missing name becomes
					// "<time>.jpg".
					if (name != null)
						name = new File(name).getName();
					if (name != null && name.length() > 0 && !name.equals(".") && !name.equals(".."))
						name = name.replace("image", "" + System.currentTimeMillis());
					else
						name = System.currentTimeMillis() + ".jpg";
					SmugMug.log("Uploading remote content with name: " + name);
					
					InputStream stream = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
					
					if (stream != null)
					{
						String dir = SDKHelper.getDataDirectoryProperty(context);
					    File sdCard = new File(dir + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					    sdCard.mkdirs();
	
						file = new File(sdCard, name);
						file.delete();
						// fn is set before the copy loop, so a failure while copying reaches the
						// catch below, which clears both fn and file.
						fn = file.getAbsolutePath();
						FileOutputStream f = new FileOutputStream(file);
						BufferedOutputStream out = new BufferedOutputStream(f, 32768);
						byte[] buf = new byte[8192];
						int count;
						while ((count = stream.read(buf)) != -1)
		                {
							out.write(buf, 0, count);
		                }
						out.flush();
						out.close();
						f.flush();
						f.close();
						stream.close();
						SmugMug.log("Wrote remote content to file: " + file.length());
					}
				}
				catch (Throwable th)
				{
					SmugMug.log("", th);
					// a copy that broke off is not uploaded
					fn = null;
					file = null;
				} 
			}
		}
		if (fn != null)
		{
			file = new File(fn);
		}
		else
		{
			try
			{
				// Reached when there is neither a path nor a copy. Decodes the image through a
				// read-only descriptor and re-encodes it as JPEG at quality 92, naming the file
				// from the descriptor's hash code. Because delete is set, the file is removed
				// after the upload.
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(data.m_url), "r");
				FileDescriptor fd = pfd.getFileDescriptor();
				Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());
				String dir = SDKHelper.getDataDirectoryProperty(context);
				    File sdCard = new File(dir + SDKHelper.getStorageLocation(context));
				    String fname = sdCard.getAbsolutePath() + "/" + fd.hashCode() + ".JPG";
					FileOutputStream out = new FileOutputStream(fname);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
	                out.close();
				delete = true;
				file = new File(fname);
			}
			catch (Throwable th)
			{
				SmugMug.log("", th);
			}
		}

		try
		{
			HttpClient httpClient = new DefaultHttpClient();
            
                HttpPost httppost = new HttpPost(url);
                
                StringBody sb = new StringBody(authenticationID);
                
                // The boundary given here must match the one in the Content-Type header set below;
                // the entity is also given the UploadData.
                ProgressMultipartEntity ent = new ProgressMultipartEntity(HttpMultipartMode.STRICT, "END_OF_PART", Charset.defaultCharset(), data);
                ent.addPart("AuthenticationID", sb);
                ent.addPart("Image.AlbumID", new StringBody((String) album.get("id")));
                ent.addPart("Image.Data", new FileBody(file, "image/jpeg"));
                httppost.setEntity(ent);
                
				// Checked under the UploadData's lock right before sending, so a stop or failure
				// recorded elsewhere ends the call here with an empty result. Otherwise the state
				// moves to uploading.
				synchronized (data)
				{
					if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED)
						return "";
					data.m_status = UploadData.STATE_UPLOADING;
				}
                
                httppost.setHeader("User-Agent", "com.bravazo.shutterfolio/1.0");
                // Replaces the content type with multipart/related, using the same END_OF_PART
                // boundary as the entity.
                httppost.setHeader("Content-Type", "multipart/related; boundary=\"END_OF_PART\"");

                if (authenticationID != null)
            			httppost.setHeader("X-OPENFLY-Authorization", "SFLY user-auth=" + authenticationID);

                HttpResponse apiResponse = httpClient.execute(httppost);
                StatusLine statusLine = apiResponse.getStatusLine();
                SmugMug.log("Upload status: " + statusLine);
                // Both 200 and 201 count as success. For any other code, the body is read and
                // logged, the state is set to failed, and a UserException carrying the status code
                // is thrown.
                if (statusLine.getStatusCode() != HTTP_STATUS_OK && statusLine.getStatusCode() != 201)
                {
                	InputStream in = apiResponse.getEntity().getContent();
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                	byte[] buf = new byte[512];
                	int count;
                	while ((count = in.read(buf)) != -1)
                		baos.write(buf, 0, count);
                	in.close();
                	apiResponse.setEntity(null);
                	String errorString = new String(baos.toByteArray());
                	SmugMug.log("upload error response: " + errorString);
					synchronized (data)
					{
						data.m_status = UploadData.STATE_FAILED;
					}
                	throw new UserException(statusLine.getStatusCode(), R.string.error_badhttp, null);
                }
                
				// Marked complete as soon as the status line is accepted, before the response body
				// is read.
				synchronized (data)
				{
					data.m_status = UploadData.STATE_COMPLETE;
				}

                HttpEntity entity = apiResponse.getEntity();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
				entity.writeTo(baos);
                entity.consumeContent();
                apiResponse.setEntity(null);

                if (Constants.DEBUG_HTTP)
	                try
	                {
	                	SmugMug.log("HTTP response data: " + new String(baos.toByteArray(), "UTF-8"));
	                }
	                catch (Throwable th)
	                {
	                	SmugMug.log("", th);
	                }
                // Decodes the body with the platform default charset, whereas the debug log uses
                // UTF-8.
                return new String(baos.toByteArray());
		}
		catch (ClientProtocolException e)
		{
			data.m_status = UploadData.STATE_FAILED;
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		}
		catch (IllegalStateException e)
		{
			data.m_status = UploadData.STATE_FAILED;
			SmugMug.log("IllegalStateException", e);
			throw new UserException( R.string.error_illegalstate, e);
		}
		catch (UserException e)
		{
			// Rethrown unchanged, so the failed state and status code set above are kept instead
			// of being wrapped as an I/O error.
			throw e;
		}
		catch (Throwable t)
		{
			data.m_status = UploadData.STATE_FAILED;
			SmugMug.log("Throwable", t);
			throw new UserException(R.string.error_ioexception, t);
		}
		finally
		{
			// Removes only the temporary JPEG from the descriptor fallback; a direct path or
			// stream copy leaves delete false.
			if (delete)
            	file.delete();
		}
	}
}
