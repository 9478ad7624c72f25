/*
 * Warms the album thumbnail cache for the first albums of a list. For each album it runs
 * GetAlbumImageAsyncTask's loading step synchronously on this task's own background thread.
 * onPostExecute of those inner tasks never runs, so their null view is never touched. On a TV
 * device nothing is prefetched.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

public class GetAlbumImagesAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap> {
	private Activity	m_activity = null;
	private SmugMug 	m_smugMug = null;
	private SmugAlbum[] m_albums = null;
	private UserException	m_exception = null;
	
	public GetAlbumImagesAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum[] albums) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_albums = albums;
	}

	@Override
    protected Bitmap doInBackground(Object... params) {
		try {
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
	    	// A cap of 44 is used when the "albumThumbnails" preference is on, and 18 otherwise.
	    	int max = 44;
	    	if (SDKHelper.isTV(m_activity))
	    		return null;
	    	else {
	    		if (!sharedPref.getBoolean("albumThumbnails", false)) {
	            	max = 18;
	    		}
	    	}
	    	int i = 0;
	    	for (SmugAlbum album : m_albums) {
	    		// This calls doInBackground directly instead of execute, so albums load one after
	    		// another and each one's cache and "RANDOM" key are filled before the next.
	    		new GetAlbumImageAsyncTask(m_activity, m_smugMug, null, album).doInBackground();
	    		// The counter goes up after each album, so max+1 albums are processed. With max
	    		// 18, the loop breaks once i reaches 19.
	    		if (++i > max)
	    			break;
	    	}
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
		}
		return null;
	}

    @Override
    protected void onPostExecute(Bitmap bm) {
	}
}
