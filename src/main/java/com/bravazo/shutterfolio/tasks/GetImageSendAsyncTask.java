/*
 * Fetches one image of the given type in the background, copies its cached file into a
 * "shared_files" folder under the external cache directory, and offers that copy to other apps
 * through a send chooser. doInBackground returns the copy's absolute path, or null when the task
 * is cancelled first, no bitmap comes back, or an error was stored in m_exception. onPostExecute
 * runs on the UI thread, stops the activity's progress, and then either builds the ACTION_SEND
 * intent or reports the stored error. The activity must implement IProgress, because onPostExecute
 * casts it.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, String> {
	
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private String m_type = null;
	private UserException m_exception = null;
	
	public GetImageSendAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum smugAlbum, SmugImage smugImage, String type) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = smugAlbum;
		m_image = smugImage;
		m_type = type;
	}
	
	@Override
	protected String doInBackground(Object... aphoto) {
		Bitmap bm = null;
		try {
			String photoId = (String)m_image.get("id");
			// The key is derived from the album URL and the requested type, and it is passed
			// straight into getImage.
			String key = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
			// Cancellation is checked only here. A cancel that arrives later still lets the copy
			// finish, but onPostExecute then ignores the result.
			if (!isCancelled()) {
				bm = m_smugMug.getImage(m_activity, m_activity, this, null, (String)m_album.get("id"), m_image, m_type, key, false, -1);
				if (bm != null) {
					// The bitmap is only tested for null. The bytes that get shared come from the
					// cached file that getImageFileURL names, which is parsed as a URI to get its
					// path.
					String fileName = m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, m_type);
					
					// copy into a shared cache folder so the file provider can expose it
					File dstFolder = new File(m_activity.getExternalCacheDir(),"shared_files");
					dstFolder.mkdirs();

					File sourceFile = new File(Uri.parse(fileName).getPath());
					// The copy keeps the source file name, so FileOutputStream truncates any
					// earlier copy with the same name.
					File destFile = new File(dstFolder,sourceFile.getName());
					FileInputStream is = new FileInputStream(sourceFile);
					FileOutputStream os = new FileOutputStream(destFile);
					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream, so the loop stops on the first
					// non-positive length.
					while (true) {
						int len = is.read(buffer);
						if (len > 0)
							os.write(buffer, 0, len);
						else
							break;
					}
					os.flush();
					os.close();
					is.close();

					
					return destFile.getAbsolutePath();
				}
			}
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			SmugMug.log("Exception happend:", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		((IProgress)m_activity).stopProgress();
		// Once the task is cancelled, neither branch runs, so no chooser or dialog appears.
		if (!isCancelled() && result != null) {
			Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
			picMessageIntent.setType("image/jpeg");
			String authority = "com.bravazo.shutterfolio.fileprovider";
			Uri bmpUri = FileProvider.getUriForFile(m_activity, authority, new File(result));
			picMessageIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);  
			String send = m_activity.getResources().getString(R.string.menu_send);
			Intent chooser = Intent.createChooser(picMessageIntent, send);
			m_activity.startActivity(chooser);
		}
		else if (!isCancelled() && m_exception != null) {
			// A dialog is shown only when checkException reports that it did not handle the error.
			if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
	}

}
