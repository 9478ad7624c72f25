/*
 * Thumbnail-loading task that hands both AsyncTask steps to a CommonGetImageAsyncTask built in the
 * constructor with this task as its first argument; doInBackground and onPostExecute only forward
 * their arguments and result.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;

public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
	private CommonGetImageAsyncTask m_task = null;

	public ThumbGetImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage image, String type, int size) {
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, type, size);
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		return m_task.doInBackground(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap bm) {
		m_task.onPostExecute(bm);
	}
}
