/*
 * Reads the image's "URL" entry, shows a progress dialog with the loading title and wallpaper
 * message, then starts SetWallpaperAsyncTask with smugMug, the album, the image and that URL. The
 * dialog is returned to the caller and is not handed to the task.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.SetWallpaperAsyncTask;

public class WallpaperManager 
{
	public static MaterialDialog setWallpaper(final Activity activity, final SmugMug smugMug, final SmugAlbum album, final SmugImage image) 
	{
	    String imageurl = (String)image.get("URL");

	    String loading = activity.getResources().getString(R.string.loadingtitle);
	    String viewing = activity.getResources().getString(R.string.loadingwallpaper);
    	MaterialDialog progressDialog = MyProgressDialog.show(activity, loading, viewing, true, false);
	    
    	new SetWallpaperAsyncTask(activity, smugMug, album, image, imageurl).execute();
    	return progressDialog;
	}
}
