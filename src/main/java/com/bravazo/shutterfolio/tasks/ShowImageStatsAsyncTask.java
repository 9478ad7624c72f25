/*
 * Fetches view statistics for a given id, month and year and shows them in StatsActivity.
 * doInBackground calls SmugMug.getStats and turns any failure into m_exception, using a generic
 * UserException for anything that is not already one. If the task was not cancelled, onPostExecute
 * stops the progress indicator, then either reports the error or starts StatsActivity with the
 * statistics as the stats extra.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.StatsActivity;
import com.bravazo.shutterfolio.data.SmugStatistics;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

	public	class ShowImageStatsAsyncTask extends CustomAsyncTask<Object, Void, SmugStatistics> {
		private Activity m_activity = null;
		private String m_id = null;
		private int m_month = 0;
		private int m_year = 0;
		private SmugMug m_smugMug = null;
		/**
		 * A flag, not an album object; it is forwarded unchanged to getStats together with m_id,
		 * m_month and m_year.
		 */
		private boolean m_album = false;
		private UserException m_exception = null;
		
		public ShowImageStatsAsyncTask(Activity activity, boolean album, SmugMug smugMug, String id, int month, int year) {
			m_activity = activity;
			m_id = id;
			m_month = month;
			m_year = year;
			m_smugMug = smugMug;
			m_album = album;
		}
		@Override
		protected SmugStatistics doInBackground(Object... params) {
			try {
					Log.w("shutterfolio", "doInBackground for getImageAsyncTask for " + m_id);
					if (isCancelled() == false) {
						SmugStatistics stats = m_smugMug.getStats(m_activity, m_album, m_id, m_month, m_year);
						return stats;
					}
			} catch (UserException e) {
				m_exception = e;
			} catch (Throwable t) {
				SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
				// Any failure other than UserException is logged and replaced by the generic
				// unexpected-error message, so onPostExecute only has to handle UserException.
				m_exception = new UserException(R.string.error_unexpected);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(SmugStatistics stats) {
			// When cancelled, the progress indicator is not stopped by this method.
			if (isCancelled() == false) {
				if (stats == null && m_exception != null) {
					((IProgress)m_activity).stopProgress();
					if (Constants.checkException(m_exception, m_activity, m_smugMug, false) == false)
						Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
				}
				else if (isCancelled() == false) {
					((IProgress)m_activity).stopProgress();
					Intent intent = new Intent();
					intent.setClass(m_activity, StatsActivity.class);
					intent.putExtra("stats", stats);
					m_activity.startActivity(intent);
				}
			}
		}
	}
