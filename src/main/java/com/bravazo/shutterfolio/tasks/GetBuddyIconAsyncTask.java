/*
 * Fetches a buddy icon bitmap in the background through SmugMug.getBuddyIcon and sets it on an
 * image view with rounded corners. Failures are kept in m_exception and logged on the UI thread,
 * and the view is left unchanged. The task passes itself to getBuddyIcon.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
	private Activity	m_activity = null;
	private SmugMug 	m_smugMug = null;
	private ImageView 	m_view = null;
	private String		m_thumbnail = null;
	private UserException	m_exception = null;
	private boolean		m_contact = false;
	
	public GetBuddyIconAsyncTask(Activity activity, SmugMug smugMug, ImageView view, String thumbnail, boolean contact) {
		m_activity = activity;
		m_smugMug = smugMug;
		m_view = view;
		m_thumbnail = thumbnail;
		m_contact = contact;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
			// If the task is cancelled before it starts, null is returned with no exception, and
			// onPostExecute returns on its own cancellation check.
			if (!isCancelled())
				return m_smugMug.getBuddyIcon(m_activity, m_activity, this, m_thumbnail, m_contact);
		}
		catch (UserException ex) {
			m_exception = ex;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

    @Override
    protected void onPostExecute(Bitmap bm) {
    	if ( isCancelled() )
    	{
    		return;
    	}
    	// A failure is only logged. The view keeps whatever it showed before.
    	if ( bm == null && m_exception != null )
    	{
    		SmugMug.log("doPostExecute", m_exception);
    		return;
    	}

		if ( !isCancelled() )
		{
			// A bitmap that has been recycled in the meantime is not set, because it can no longer
			// be drawn.
			if (bm != null && !bm.isRecycled())
				m_view.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_activity, bm));
			else
				SmugMug.log("doPostExecute is setting a null or recycled bitmap!!!");
		}
	}
}
