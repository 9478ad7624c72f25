/*
 * Gallery-tier wrapper that hands both AsyncTask phases to a CommonGetImageAsyncTask. That shared
 * helper does the image loading and view update. This class only ties it to GalleryBaseAsyncTask.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap> {
	private CommonGetImageAsyncTask		m_task = null;
	
	public GetImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage image, String type) {
		// The wrapper passes itself as the owning task, along with a final argument of -1.
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, type, -1);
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
