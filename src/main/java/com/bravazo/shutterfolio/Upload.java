/*
 * Resolves files inside the app's storage directory, creating that directory first; with no name
 * given it uses upload.jpg, and getURI wraps that default file as a file Uri.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class Upload {
	public static final int IMAGE_CAPTURE = 542;

	public static File getFile(Context context) {
		return getFile(context, "upload.jpg");
	}

	public static File getFile(Context context, String file) {
		String location = SDKHelper.getDataDirectoryProperty(context);
		File directories = new File(location + SDKHelper.getStorageLocation(context));
		directories.mkdirs();
		File image = new File(directories, file);
		return image;
	}

	public static Uri getURI(Activity activity) {
		Uri uri = Uri.fromFile(getFile(activity));
		return uri;
	}
}
