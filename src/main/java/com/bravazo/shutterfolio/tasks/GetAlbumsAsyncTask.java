/*
 * Loads the album list for SelectAlbumActivity and puts it into the activity's list adapter. In
 * the background it fetches either a contact's albums or the user's own albums. On refresh it also
 * deletes each album's cached highlight thumbnail file and its bitmap cache entry, so fresh covers
 * are downloaded. On the UI thread it reports errors through dialogs and drops non-public albums
 * unless the "honorHidden" preference is off. It then either updates the existing adapter,
 * filtered to the current category or subcategory view, or installs a new adapter. Finally it
 * starts thumbnail prefetching and SyncService.
 */
package com.bravazo.shutterfolio.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SelectAlbumActivity;
import com.bravazo.shutterfolio.SyncService;
import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.adapters.CategoriesListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugCategory;
import com.bravazo.shutterfolio.data.SmugHighlight;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SmugAlbum[]> {
	private SelectAlbumActivity	m_activity = null;
	private boolean		m_refresh = false;
	private UserException	m_exception = null;
	private boolean		m_invalidate = false;
	private String		m_filter = null;
	
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate) {
		this(activity, refresh, invalidate, null);
	}
	
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate, String filter) {
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
		// The progress indicator is turned on when the task is constructed. onPostExecute turns it
		// off through stopProgress on every outcome.
		m_activity.setProgressBarIndeterminateVisibility(true);
		m_filter = filter;
	}
	
	@Override
    protected SmugAlbum[] doInBackground(Object... params) {
		try {
			// Contact albums are returned directly. The refresh cleanup of highlight thumbnails
			// below only applies to the user's own albums.
			if (m_activity.getContactAlbum() != null)
				return m_activity.getSmugMug().getContactAlbums(m_activity, (String)m_activity.getContactAlbum().get("id"), m_refresh);

			SmugAlbum[] result = m_activity.getSmugMug().getAlbums(m_activity, 0, m_refresh);
			if (result != null && m_refresh) {
				for (SmugAlbum album : result) {
					SmugHighlight highlight = (SmugHighlight)album.get("Highlight");
					if (highlight != null) {
						String id = (String)album.get("id");
						
						// Each album has its own try, so one failed delete or URL lookup does not
						// stop the cleanup of the remaining albums.
						try {
							SmugImage image = new SmugImage();
							image.put("id", "thumbnail");
							image.put("URL", highlight.getPath());
							String imageUrl = m_activity.getSmugMug().getImageFileURL(m_activity, id, image, "thumbnail");
							String path = Uri.parse(imageUrl).getPath();
							if (path != null) {
								File file = new File(path);
								file.delete();
							}
							// The bitmap cache key here is the file path with "true" appended.
							m_activity.getSmugMug().m_bitmaps.remove(path + "true");
						}
						catch (Throwable t) {
							SmugMug.log("", t);
						}
					}
				}
			}
			return result;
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
    protected void onPostExecute(SmugAlbum[] result) {
		// Progress stops before any dialog appears, on both the success and the failure paths.
		m_activity.stopProgress();
		if (result == null && m_exception != null) {
			if (m_activity.getContactAlbum() != null) {
				// A dialog is shown only when checkException returns false. Dismissing it finishes
				// the activity, because a contact's albums could not be loaded.
				if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_usernotfound, new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface dialog, int which) {
							m_activity.finish();
		                }
		            });
			}
			else {
				if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else if (result == null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
		else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
			boolean honorHidden = sharedPref.getBoolean("honorHidden", true);

			if (honorHidden) {
				List<SmugAlbum> list = new ArrayList<SmugAlbum>();
				for (int i = 0; i < result.length; i++) {
					Object pub = result[i].get("Public");
					// An album with no "Public" value counts as visible. Only an explicit false
					// hides it.
					if (pub == null || (Boolean)pub)
						list.add(result[i]);
				}
				result = new SmugAlbum[list.size()];
				list.toArray(result);
			}
			// Invalidate mode keeps the current adapter and swaps its data. Otherwise a new
			// adapter is built from the filtered result.
			if (m_invalidate) {
				boolean isSubCategories = m_activity.isSubCategories();
				// The top-level category view receives the full album list, leaving grouping to
				// the adapter.
				if (m_activity.getListAdapter() instanceof CategoriesListAdapter && !isSubCategories) {
					CategoriesListAdapter adapter = (CategoriesListAdapter)m_activity.getListAdapter();
					adapter.setAlbums(result);
					adapter.notifyDataSetChanged();
				}
				else {
					if (isSubCategories) {
						// The cast assumes the subcategory screen's adapter is a
						// CategoriesListAdapter. When it has no category, the result is left
						// unfiltered.
						SmugCategory category = ((CategoriesListAdapter)m_activity.getListAdapter()).getCategory();
						if (category != null) {
							List<SmugAlbum> list = new ArrayList<SmugAlbum>();
							for (SmugAlbum r : result) {
								SmugCategory cat = (SmugCategory)r.get("Category");
								if (cat != null && cat.getId() == category.getId())
									list.add(r);
							}
							result = new SmugAlbum[list.size()];
							list.toArray(result);
						}
					}
					else {
						// The current view is narrowed to the category and subcategory of the
						// first album it already shows. A new album matches when its category id
						// is the same and its subcategory ids are equal, or both subcategories are
						// null. If that first album has no category, or the current list is empty,
						// the result becomes empty.
						SmugAlbum[] albums = m_activity.getAlbums();
						if (albums != null) {
							List<SmugAlbum> list = new ArrayList<SmugAlbum>();
							if (albums.length > 0) {
								SmugCategory category = (SmugCategory)albums[0].get("Category");
								SmugCategory subCategory = (SmugCategory)albums[0].get("SubCategory");
								if (category != null) {
									for (SmugAlbum r : result) {
										SmugCategory cat = (SmugCategory)r.get("Category");
										SmugCategory subCat = (SmugCategory)r.get("SubCategory");
										if (cat != null && cat.getId() == category.getId()) {
											if (subCat != null && subCategory != null && subCat.getId() == subCategory.getId())
												list.add(r);
											else if (subCategory == null && subCat == null)
												list.add(r);
										}
									}
								}
							}
							result = new SmugAlbum[list.size()];
							list.toArray(result);
						}
					}
					if (m_activity.getListAdapter() instanceof AlbumListAdapter) {
						AlbumListAdapter adapter = (AlbumListAdapter)m_activity.getListAdapter();
						adapter.setAlbums(result);
						adapter.notifyDataSetChanged();
					}
					else if (m_activity.getListAdapter() != null){
						CategoriesListAdapter adapter = (CategoriesListAdapter)m_activity.getListAdapter();
						adapter.setAlbums(result);
						adapter.notifyDataSetChanged();
					}
				}
			}
			else {
				if (m_activity.isCategories())
					m_activity.setListAdapter(new CategoriesListAdapter(m_activity, m_activity.getSmugMug(), result));
				else
					m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getSmugMug(), result));
			}

			// The final, filtered array is what gets prefetched, so thumbnails load only for
			// albums on screen.
			new GetAlbumImagesAsyncTask(m_activity, m_activity.getSmugMug(), result).execute();

			// The sync service is started after every successful load.
			Intent intent = new Intent();
            intent.setClass(m_activity, SyncService.class);
            m_activity.startService(intent);
			m_activity.checkDialog();
			
			SDKHelper.invalidateOptionsMenu(m_activity);
		}
	}
}
