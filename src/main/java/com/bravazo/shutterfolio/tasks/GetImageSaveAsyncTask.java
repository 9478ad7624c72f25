/*
 * Downloads one image at the requested size and copies it into the public download directory. The
 * background step fetches the bitmap, which leaves a local file, and returns that file's URL. The
 * UI step copies the file under a sanitized name, notifies the media scanner and shows a "saved"
 * message. Errors stop the activity's progress indicator and may show a dialog. The activity must
 * implement IProgress, and IMediaScanner is used when present.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IMediaScanner;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String> {
	private Activity	m_activity = null;
	private SmugMug 	m_smugMug = null;
	private SmugAlbum	m_album = null;
	private SmugImage	m_image = null;
	private String 		m_type = null;
	private UserException	m_exception = null;
	
	public GetImageSaveAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String type) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			// The image URL for this size depends on the album's "URL" value and m_type.
			String url = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
			if (!isCancelled()) {
				// Only the downloaded file matters here. The bitmap is just checked for null to
				// confirm that the download succeeded.
				Bitmap bitmap = m_smugMug.getImage(m_activity, m_activity, this, null, (String)m_album.get("id"), m_image, m_type, url, false, -1);
				if (bitmap != null) {
					// Returns the local file URL rather than the bitmap. onPostExecute turns it
					// back into a file path with Uri.getPath.
					url = m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, m_type);
					return url;
				}
			}
		}
		catch (UserException ex) {
			m_exception = ex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}
	
    @Override
    protected void onPostExecute(String url) {
    	// A null URL means failure or cancellation. The progress indicator stops either way, and a
    	// dialog appears only when there is an exception, the task was not cancelled, and
    	// checkException did not handle it.
    	if ( url == null )
    	{
    		((IProgress)m_activity).stopProgress();
    		if (m_exception != null && !isCancelled() && Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    		return;
    	}
    	if ( !isCancelled())
		{
    		File download = new File(SDKHelper.getDownloadDirectory(m_activity));
    		download.mkdirs();
    		String filename = (String)m_image.get("FileName");
    		// Keeping only the name part stops a "FileName" value that contains directories from
    		// writing outside the download folder.
    		if (filename != null)
    			filename = new File(filename).getName();
    		// Empty, "." or ".." names fall back to the image id plus ".jpg". For example, "../"
    		// becomes "..", so the id name is used.
    		if (filename == null || filename.length() == 0 || ".".equals(filename) || "..".equals(filename))
    			filename = new File(m_image.get("id") + ".jpg").getName();
    		File outFile = new File(download, filename);
    		try {
    			// An existing file with the same name is kept and then overwritten by the copy.
    			outFile.createNewFile();
    			String path = Uri.parse(url).getPath();
    			File f = new File(path);
    			// drop the cached bitmap for this file
    			m_smugMug.m_bitmaps.remove(f.getAbsolutePath());
    			copy(f, outFile);
    			// Before KitKat a media-mounted broadcast on the folder triggers a rescan. From
    			// KitKat onward, only the IMediaScanner path below notifies the gallery.
    			if (SDKHelper.VERSION < Build.VERSION_CODES.KITKAT)
    				m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(outFile.getParentFile())));
    			if (m_activity instanceof IMediaScanner)
    				((IMediaScanner)m_activity).scan(outFile.getAbsolutePath());
    			Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
    		}
    		catch (Throwable t) {
    			SmugMug.log("Exception", t);
    		}
    		((IProgress)m_activity).stopProgress();
		}
	}
    
    /**
     * The copy moves 1024 bytes at a time until read returns zero or -1, then closes both streams.
     */
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
