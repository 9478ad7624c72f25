/*
 * Loads one album's cover thumbnail in the background and shows it in an image view. It first
 * tries a random thumbnail already saved on disk, checking the album bitmap cache before decoding
 * the file. If there is none, it logs in, asks the server for the album's thumbnail URL, and
 * downloads it into a hidden per-album folder on external storage. Every bitmap it finds is put in
 * the cache, and its path is stored under the album's "RANDOM" key. If any step throws, it falls
 * back to the saved "RANDOM" path or a random file. onPostExecute then shows the bitmap, or a
 * gallery placeholder when none was found.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;

public class GetAlbumImageAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {
	private Activity	m_activity = null;
	private SmugMug 	m_smugMug = null;
	private ImageView 	m_view = null;
	private SmugAlbum	m_album = null;
	private UserException	m_exception = null;
	/**
	 * When true, the bitmap shown is passed through the rounded-corner helper with rounding
	 * enabled.
	 */
	private boolean		m_rounded = false;
	
	public GetAlbumImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, boolean rounded) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_view = view;
		m_rounded = rounded;
	}

	public GetAlbumImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album) {	
		this(activity, smugMug, view, album, false);
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
			// Disk-first path: a random thumbnail already stored for this album avoids any network
			// call.
			String path = m_smugMug.getRandomThumbnailFilename(m_activity, (String)m_album.get("id"));
			Bitmap bitmap = null;
			if (path != null) {
				bitmap = m_smugMug.checkAlbumCache(path);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(path);
					// Decoded files are scaled with a limit of 360, and the resized copy is what
					// gets cached.
					bitmap = SmugMug.resizeBitmap(bitmap, 360);
				}
				if (bitmap != null) {
					m_smugMug.putAlbumCache(path, bitmap);
					// Recording the chosen path under "RANDOM" lets the catch block reuse the same
					// picture if a later attempt fails.
					m_album.put("RANDOM", path);
					return bitmap;
				}
			}
			
			// The login must come before getThumbnail because the thumbnail lookup talks to the
			// server.
			SmugBasicOperations.login(m_activity, m_smugMug.getAccount(), null);
			String id = (String)m_album.get("id");
			String thumbnail = SmugAlbumOperations.getThumbnail(m_activity, m_smugMug, m_album);
			if (thumbnail != null) {
				SmugImage image = new SmugImage();
				image.put("id", "thumbnail-large");
				image.put("URL", thumbnail);
				String filename = image.getFileName("thumbnail");
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					String dataDirectory = SDKHelper.getDataDirectoryProperty(m_activity);
					// The download folder is built from the album id and the image id
					// "thumbnail-large", both prefixed with a dot, so the checkAlbumCache lookup
					// below and a later run resolve the same file path.
					File dir = new File(dataDirectory + SDKHelper.getStorageLocation(m_activity) + "." + id + "/." + image.get("id") + "/");
					File file = new File(dir, filename);
					bitmap = m_smugMug.checkAlbumCache(file.getAbsolutePath());
					if (bitmap == null)
						bitmap = m_smugMug.getImage(m_activity, m_activity, this, null, id, image, "thumbnail", thumbnail, true, 360);
					if (bitmap != null) {
						m_album.put("RANDOM", file.getAbsolutePath());
						m_smugMug.putAlbumCache(file.getAbsolutePath(), bitmap);
					}
				}
				else {
					// This is thrown inside the try, so the catch below handles it: m_exception
					// becomes error_unexpected and the fallback lookup runs.
					throw new UserException(R.string.error_nosdcard);
				}
				// A null thumbnail URL skips this and reaches the final return null with
				// m_exception unset, so onPostExecute shows the placeholder.
				return bitmap;
			}
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			// A fallback bitmap found below is still returned and shown. Only a null result
			// together with this exception leaves the view untouched.
			m_exception = new UserException(R.string.error_unexpected);
			String id = (String)m_album.get("id");
			String path = (String)m_album.get("RANDOM");
			if (path == null)
				path = m_smugMug.getRandomThumbnailFilename(m_activity, id);
			if (path != null) {
				Bitmap bitmap = m_smugMug.checkAlbumCache(path);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(path);
					bitmap = SmugMug.resizeBitmap(bitmap, 360);
				}
				if (bitmap != null) {
					m_album.put("RANDOM", path);
					m_smugMug.putAlbumCache(path, bitmap);
				}
				return bitmap;
			}
		}
		
		return null;
	}

    @Override
    protected void onPostExecute(Bitmap bm) {
    	try {
	    	if ( isCancelled() )
	    	{
	    		return;
	    	}
	    	// Failure with nothing recovered: the view is left as it is rather than given the
	    	// placeholder.
	    	if ( bm == null && m_exception != null )
	    	{
	    		return;
	    	}
	
			if ( !isCancelled()) {
				if (bm != null && !bm.isRecycled()) {
					m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bm, m_rounded));
				}
				else {
					Bitmap bitmap = BitmapFactory.decodeResource(m_activity.getResources(), R.drawable.ic_menu_gallery);
					m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bitmap, m_rounded));
					// Marks the album as having no cover, after the placeholder icon has been set.
					m_album.put("RANDOM", "BLANK");
				}
			}
    	}
    	catch (Throwable t) {
    		SmugMug.log("", t);
    	}
	}
}
