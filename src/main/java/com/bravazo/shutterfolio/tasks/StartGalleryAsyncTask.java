/*
 * Loads the image list for the gallery's current album or search, filters it and installs it in
 * the gallery pager. doInBackground may refresh the album list and record when it did so, then
 * fetches images through search or getImages. It drops hidden images, images rated below the
 * rating filter and images whose Keywords miss the tag filter. onPostExecute reports a stored
 * error, treats null as nothing matching the filters, or sets up the pager, captions and casting
 * state.
 */
package com.bravazo.shutterfolio.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.adapters.GalleryPagerAdapter;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StartGalleryAsyncTask extends AsyncTask<Object, Void, List<SmugImage>> {
	private GalleryActivity m_activity = null;
	private UserException m_exception = null;
	private boolean m_refresh = false;
	private int m_selection = 0;
	private boolean m_slideshow = false;
	/**
	 * Set when the task reloads a running slideshow; an error then skips the dialogs and goes
	 * straight to doLastConfig.
	 */
	boolean m_slideshowRefresh = false;

	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow) {
		this(activity, selection, refresh, slideshow, false);
	}
	
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean slideshow, boolean slideshowRefresh) {
		Log.w("shutterfolio", "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		// Negative selections are clamped to 0, so onPostExecute's setSelection and casting check
		// see a non-negative index.
		if (m_selection < 0)
			m_selection = 0;
		m_slideshowRefresh = slideshowRefresh;
	}
	
	@Override
	protected List<SmugImage> doInBackground(Object... params) {
		List<SmugImage> images = null;
		try {
			boolean search = m_activity.getSmugAlbum().isSearch();
			// Searches are never refreshed through getAlbums; only a real album gets a refresh and
			// a stored timestamp keyed by its id, for example lastRefreshed123.
			if (m_refresh == true && search == false) {
				m_activity.getSmugMug().getAlbums(m_activity, 0, true);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastRefreshed" + m_activity.getSmugAlbum().get("id").toString(), System.currentTimeMillis());
				SDKHelper.commit(editor);
			}
			if (search == true) 
				images = m_activity.getSmugMug().search(m_activity, m_activity.getSmugAlbum(), m_refresh);
			else 
				images = m_activity.getSmugMug().getImages(m_activity, m_activity.getSmugAlbum(), 0, m_refresh, (String)m_activity.getSmugAlbum().get("URL"));
		} catch (UserException e) {
			m_exception = e;
		}
		if (images != null)
			images = new ArrayList<SmugImage>(images);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		boolean hide = settings.getBoolean("honorHiddenPhotos", true);
		if (hide == true && images != null) {
			// Each filter iterates over a fresh copy while removing from images, which avoids a
			// ConcurrentModificationException.
			Iterator<SmugImage> iter = new ArrayList<SmugImage>(images).listIterator();
			while (iter.hasNext()) {
				SmugImage image = iter.next();
				Object o = image.get("Hidden");
				// A missing Hidden value keeps the image, and hiding is on by default when the
				// preference is unset.
				if (o != null && (Boolean)o == true)
					images.remove(image);
			}
		}
		
		// If nothing was fetched or the hidden filter removed everything, the remaining filters
		// and the null conversion below are skipped, so an empty list is returned as empty, not
		// null.
		boolean empty = images == null || images.size() == 0;
		if (empty == false) {
			int rating = m_activity.getRatingFilter();
			if (rating > 0 && images != null) {
				Iterator<SmugImage> iter = new ArrayList<SmugImage>(images).listIterator();
				while (iter.hasNext()) {
					SmugImage image = iter.next();
					int i = m_activity.getRating((String)image.get("id"));
					// With a rating filter of 3, an image rated 2 is removed and one rated 3 is
					// kept.
					if (i < rating)
						images.remove(image);
				}
			}
			String keywords = m_activity.getTagFilter();
			if (keywords.length() > 0 && images != null) {
				Map<String, String> map = new HashMap<String, String>();
				// The filter text is comma-separated; each token becomes a key in map, with a null
				// value, for GetImagesAsyncTask.matchFilter.
				StringTokenizer st = new StringTokenizer(keywords, ",");
				while (st.hasMoreElements()) {
					map.put(st.nextToken(), null);
				}
				
				Iterator<SmugImage> iter = new ArrayList<SmugImage>(images).listIterator();
				while (iter.hasNext()) {
					SmugImage image = iter.next();
					String tag = (String)image.get("Keywords");
					if (tag != null && GetImagesAsyncTask.matchFilter(map, tag) == true) {
						// keep images whose keywords match the tag filter
					}
					else
						images.remove(image);
				}
			}
			
			// Null without an exception is what makes onPostExecute show the no-rating error and
			// reopen the filter dialog.
			if (images != null && images.size() == 0)
				images = null;
		}
		return images;
	}
	
	@Override
	protected void onPostExecute(List<SmugImage> images) {
		m_activity.stopProgress();
		if (images == null && m_exception != null) {
			if (m_slideshowRefresh) {
				m_activity.doLastConfig();
			}
			else if (Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false) == false)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (images == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.showDialog(R.id.filter);
		}
		else {
			m_activity.getGallery().setAdapter(new GalleryPagerAdapter(m_activity, images));
			// The selection is applied only when it fits the filtered list, since filtering can
			// leave fewer images than the requested index.
			if (m_selection < images.size())
				m_activity.getGallery().setSelection(m_selection);
			if (m_slideshow == true) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
				boolean slide = settings.getBoolean("slideshowCaptions", false);
				if (slide == true) {
					SmugImage image = (SmugImage)m_activity.getGallery().getSelectedItem();
					boolean set = m_activity.loadCaption(image);
					if (set)
						m_activity.getCaptionView().setVisibility(View.VISIBLE);
					else
						m_activity.getCaptionView().setVisibility(View.GONE);
				}
				else
					m_activity.getCaptionView().setVisibility(View.GONE);
			}
			m_activity.doLastConfig();
			if (m_selection == 0 && GalleryActivity.isCasting()) {
				m_activity.castVideoStopped(0);
			}
		}
	}
}
