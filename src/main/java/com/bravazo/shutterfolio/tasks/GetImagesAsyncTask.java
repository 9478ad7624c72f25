/*
 * Loads the image list for the activity's current album in the background and narrows it before it
 * reaches the thumbnail grid. The images come from contacts, from a search or from a regular
 * album. The list is then filtered by the hidden flag, the rating filter and the keyword filter. A
 * null result means either an error, held in m_exception, or nothing left after filtering, and
 * onPostExecute handles these two cases differently. When m_invalidate is set and an adapter
 * already exists, the grid's adapter is updated in place instead of being repopulated.
 */
package com.bravazo.shutterfolio.tasks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.Prefetcher;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.ThumbnailActivity;
import com.bravazo.shutterfolio.adapters.ThumbnailListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GetImagesAsyncTask extends AsyncTask<Object, Void, List<SmugImage>>
{

	private ThumbnailActivity m_activity = null;
	private boolean m_refresh = false;
	private UserException m_exception = null;
	private boolean m_invalidate = false;

	public GetImagesAsyncTask(ThumbnailActivity activity, boolean refresh, boolean invalidate)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
	}

	@Override
	protected List<SmugImage> doInBackground(Object... params)
	{
		List<SmugImage> photos = null;
		try
		{
			SmugAlbum album = m_activity.getSmugAlbum();
			boolean contact = album.isContact();
			// The source is chosen by album kind: contact albums first, then search albums, and
			// otherwise the album's own URL starting at index 0.
			if (contact)
				photos = m_activity.getSmugMug().getContactImages(m_activity, album, m_refresh, false);
			else if (album.isSearch())
				photos = m_activity.getSmugMug().search(m_activity, album, m_refresh);
			else
				photos = m_activity.getSmugMug().getImages(m_activity, album, 0, m_refresh, (String)album.get("URL"));
			// Thumbnails are prefetched only on Wi-Fi and only when there are more than 15 images,
			// that is, 16 or more.
			if (SDKHelper.isWIFI(m_activity)) {
				if (photos != null && photos.size() > 15)
					Prefetcher.enqueue(m_activity, m_activity.getSmugMug(), album, photos, "thumbnail", 0);
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			SmugMug.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		
		// Filtering below works on this new list rather than on the list the SmugMug call
		// returned.
		if (photos != null)
			photos = new ArrayList<>(photos);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		boolean honorHiddenPhotos = sp.getBoolean("honorHiddenPhotos", true);
		if (honorHiddenPhotos && photos != null) {
			// The loop iterates over a separate snapshot while removing from photos, which avoids
			// a ConcurrentModificationException. remove(Object) drops the first equal element.
			for (Iterator<SmugImage> iterator = new ArrayList<>(photos).listIterator();iterator.hasNext();) {
				SmugImage image = iterator.next();
				Object o = image.get("Hidden");
				if (o != null && (Boolean)o) {
					photos.remove(image);
				}
			}
		}
		// After an exception photos is still null, so all filtering is skipped.
		boolean empty = photos == null || photos.size() == 0;
		if (!empty) {
			int filter = m_activity.getRatingFilter();
			// With a filter of 3, images rated 0, 1 or 2 are removed. A filter of 0 keeps
			// everything.
			if (filter > 0 && photos != null) {
				for (Iterator<SmugImage> iterator = new ArrayList<>(photos).listIterator();iterator.hasNext();) {
					SmugImage photo = iterator.next();
					int rating = m_activity.getRating((String)photo.get("id"));
					if (rating < filter)
						photos.remove(photo);
				}
			}
			String tagFilter = m_activity.getTagFilter();
			// Filter tokens are split on commas and are not trimmed. For example, "cat,dog" gives
			// the keys "cat" and "dog", while " dog" with a leading space would not match a
			// keyword "dog".
			if (tagFilter.length() > 0 && photos != null) {
				Map<String, String> filteredTags = new HashMap<>();
				StringTokenizer st = new StringTokenizer(tagFilter, ",");
				while (st.hasMoreElements())
					filteredTags.put(st.nextToken(), null);
				for (Iterator<SmugImage> iterator = new ArrayList<>(photos).listIterator();iterator.hasNext();) {
					SmugImage photo = iterator.next();
					String tags = (String)photo.get("Keywords");
					// While a tag filter is active, an image with no Keywords is always removed.
					boolean remove = true;
					if (tags != null) {
						if (matchFilter(filteredTags, tags))
							remove = false;
					}
					if (remove)
						photos.remove(photo);
				}
				
			}
			// An empty list becomes null, so onPostExecute takes the no-results path.
			if (photos != null && photos.size() == 0)
				photos = null;
		}
		return photos;
	}

	@Override
	protected void onPostExecute(List<SmugImage> result)
	{
		m_activity.stopProgress();
		// No results and no error: the rating filter is reset and the filter dialog is reopened.
		// Any failure while showing the dialog is only printed.
		if (result == null && m_exception == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.resetRatingFilter();
			try {
				m_activity.showDialog(R.id.filter);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if (result == null && m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
			{
				// Dismissing the error dialog closes the activity.
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_activity.finish();
					}
				});
			}
		} else {
			if (m_invalidate && m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null) {
				((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).setImages(result);
				((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
			} else {
				m_activity.populate(result);
			}
		}
	}
	
	/**
	 * Returns true when any comma-separated token of value, after trimming, is a key of filter.
	 * For example, value "dog, tree" gives "dog" and "tree", so it matches the key "dog". An empty
	 * value has no tokens and returns false.
	 */
	public static boolean matchFilter(Map<String, String> filter, String value) {
		boolean ret = false;
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreElements()) {
			String s = st.nextToken();
			if (s != null)
				s = s.trim();
			if (filter.containsKey(s)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
