/*
 * Sends several images at once: each image of the given type is fetched, its cached file is copied
 * into the external cache's "shared_files" folder, and the copy's path is collected. onPostExecute
 * wraps every path in a FileProvider URI and opens an ACTION_SEND_MULTIPLE chooser, or reports the
 * stored error. An exception on any image ends the loop and returns null, so no chooser opens,
 * although files already copied stay in the folder. The activity must implement IProgress, because
 * onPostExecute casts it.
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
import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, List<String>> {
	
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private List<SmugImage> m_images = null;
	private String m_type = null;
	private UserException m_exception = null;
	
	public GetImagesSendAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum smugAlbum, List<SmugImage> smugImages, String type) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = smugAlbum;
		m_images = smugImages;
		m_type = type;
	}
	
	@Override
	protected List<String> doInBackground(Object... aphoto) {
		Bitmap bm = null;
		try {
			List<String> files = new ArrayList<String>();
			// m_images must not be null. After a cancel the loop keeps iterating but skips every
			// remaining download, and it returns the paths gathered so far.
			for (SmugImage image : m_images) {
				String photoId = (String)image.get("id");
				String key = image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
				if (!isCancelled()) {
					bm = m_smugMug.getImage(m_activity, m_activity, this, null, (String)m_album.get("id"), image, m_type, key, false, -1);
					// Images whose bitmap comes back null are left out of the list without any
					// error.
					if (bm != null) {
						String fileName = m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), image, m_type);
						
						// copy into a shared cache folder so the file provider can expose it
						File dstFolder = new File(m_activity.getExternalCacheDir(),"shared_files");
						dstFolder.mkdirs();

						File sourceFile = new File(Uri.parse(fileName).getPath());
						// Each copy keeps its source file name inside the shared folder.
						File destFile = new File(dstFolder,sourceFile.getName());
						FileInputStream is = new FileInputStream(sourceFile);
						FileOutputStream os = new FileOutputStream(destFile);
						byte[] buffer = new byte[8192];
						// The loop copies in 8 KB chunks until read returns -1.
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

						
						files.add(destFile.getAbsolutePath());
					}
				}
			}
			// A list with no entries is still non-null, so onPostExecute still builds the send
			// intent.
			return files;
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			// Unexpected failures are logged and replaced by a generic UserException for the
			// dialog.
			SmugMug.log("Exception happend:", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<String> result) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled() && result != null) {
			Intent picMessageIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			picMessageIntent.setType("image/jpeg");
			String authority = "com.bravazo.shutterfolio.fileprovider";
			ArrayList<Uri> bmpUris = new ArrayList<>();
			for (String fileName : result) {
				// getUriForFile maps each absolute path under the provider authority. A path
				// outside the provider's configured roots makes it throw.
				Uri bmpUris1 = FileProvider.getUriForFile(m_activity, authority, new File(fileName));
				bmpUris.add(bmpUris1);
			}
			// Multiple streams go in as a parcelable ArrayList under EXTRA_STREAM.
			picMessageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bmpUris);  
			String send = m_activity.getResources().getString(R.string.menu_send);
			Intent chooser = Intent.createChooser(picMessageIntent, send);
			m_activity.startActivity(chooser);
		}
		else if (!isCancelled() && m_exception != null) {
			// The dialog is shown only when checkException did not handle the error itself.
			if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
	}

}
