/*
 * Shows one album, contact stream or search result as a grid of thumbnails, and lets the user open
 * a photo in the gallery, filter by rating or tag, select several photos, and act on single photos
 * through a context menu. onCreate reads the account and album from the intent and starts a
 * GetImagesAsyncTask. populate then builds the grid from an image list, sizes its columns with
 * applyThumbnailSize, and restores the scroll position that onPause saved. The rating and tag
 * filters live in fields, survive rotation through LastConfiguration, and are passed to
 * GalleryActivity. Each filter change starts a new image task. Context-menu actions first record
 * the tapped position in m_position, which later handlers and permission callbacks read.
 */
package com.bravazo.shutterfolio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.RatingListAdapter;
import com.bravazo.shutterfolio.adapters.SharedImageAdapter;
import com.bravazo.shutterfolio.adapters.ThumbnailListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.RatingFile;
import com.bravazo.shutterfolio.tasks.GetImagesAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The activity implements the progress, refresh, tag-filter and media-scanner callbacks, so helper
 * code can dismiss its dialog, reload it, apply filters and register saved files. Most of its
 * state is kept in the fields below and read again across lifecycle callbacks.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private SmugMug 			m_smugMug = null;
	private SmugAlbum 			m_smugAlbum = null;
	private GridView 			m_gridView = null;
	private MaterialDialog 		m_progressDialog = null;
	/**
	 * Grid position of the item whose context menu was opened most recently, and -1 until one is
	 * opened. The save, wallpaper, send, details, move and delete actions read it later, after a
	 * permission prompt as well.
	 */
	private int					m_position = -1;
	/**
	 * Maps image id to rating, loaded by readRatings. It stays null when no rating file has been
	 * read yet.
	 */
	private HashMap<String, Integer>			m_ratings = null;
	/**
	 * A value of 0 means no rating filter. filterRating sets it from the filter dialog.
	 */
	private int					m_ratingFilter = 0;
	private String				m_tagFilter = "";
	/**
	 * Number of ratings held when the gallery was opened. onResume compares the current ratings
	 * map size with this to decide whether to reload.
	 */
	private int					m_oldRatingsSize = 0;
	private MediaScannerConnection m_scanner = null;
	private boolean				m_multipleSelect = false;
	/**
	 * Maps grid position to a checked flag. Because it is a TreeMap, getSelection returns images
	 * in ascending position order. An entry may hold false after the user unchecks a cell.
	 */
	private Map<Integer, Boolean>				m_selectMap = new TreeMap<Integer, Boolean>();
	/**
	 * Handle returned by SDKHelper.startActionMode, passed back to invalidate the action bar when
	 * the selection changes.
	 */
	private Object 				m_actionMode = null;
	/**
	 * The largeThumbnails preference as it stood at populate time. onActivityResult compares the
	 * current preference with it to detect a change made in settings.
	 */
	private boolean				m_largeThumbnails = false;
	private SwipeRefreshLayout mSwipeLayout;

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
    public void onStop() {
        super.onStop();
    }
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The album extra is used without a null check on the next lines, so the intent must carry
		// it.
		Intent intent = getIntent();
		Account account = (Account)intent.getSerializableExtra("account");
		m_smugAlbum = (SmugAlbum)intent.getSerializableExtra("album");
		
		m_smugMug = SmugMug.getInstance(this, account);
		
		// Android requires requestWindowFeature before content is added, which is why this runs
		// before super.onCreate and setContentView.
		if (!SDKHelper.isTablet() && !m_smugAlbum.isContact() && !m_smugAlbum.isSearch())
			requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        String title = getResources().getString(R.string.thumb_loading);
        String message = getResources().getString(R.string.loadphotos);
		// This dialog stays up until stopProgress dismisses it.
		m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, title, message, true, false);
		
		// Contact streams take their title from "name", searches get a fixed title, and normal
		// albums use "Title".
		if (m_smugAlbum.isContact())
		{
			String name = (String)m_smugAlbum.get("name");
			if (name != null)
				setTitle(name);
		}
		else if (m_smugAlbum.isSearch())
		{
			setTitle("Search");
		}
		else
		{
			setTitle((String)m_smugAlbum.get("Title"));
		}
		
        setContentView(R.layout.thumbnails);
		SDKHelper.homeUp(this);
		
		SDKHelper.enableOverflowMenu(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		// Pull-to-refresh clears the image cache before reloading, so thumbnails are fetched again
		// rather than served from the cache.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				m_smugMug.getImageCache().clear();
				refresh();
			}
		});
		
		// Ratings are read before the first load starts. onResume reads them again.
		readRatings();
		
		// After a configuration change such as a rotation, this restores the filters saved by
		// onRetainCustomNonConfigurationInstance. Nothing is restored when both filters were at
		// their defaults.
		LastConfiguration lastConfig = (LastConfiguration)getLastCustomNonConfigurationInstance();
		if (lastConfig != null)
		{
			m_ratingFilter = lastConfig.m_ratingFilter;
			m_tagFilter = lastConfig.m_tagFilter;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The hint shows once. The flag is set back to false right after, and since it defaults to
		// false, the toast appears only if something else set it to true.
		if (prefs.getBoolean("showThumbnailHint", false))
		{
			if (!SDKHelper.isTV(this))
				Toast.makeText(this, R.string.tip_longpress, Constants.DURATION_ERROR).show();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("showThumbnailHint", false);
			SDKHelper.commit(editor);
		}

		// This class starts the task in three ways: (false, false) for the first load here, (true,
		// false) from refresh, and (false, true) for filter, rating and settings changes.
		new GetImagesAsyncTask(this, false, false).execute();
    }
	
	/**
	 * Computes the grid's column width and column count and applies them to m_gridView, so
	 * m_gridView must already be assigned. Example: a phone, not a tablet, at 1080x1920 takes the
	 * third branch, giving 1080/3-20 = 340, max 360. Adding 3 gives 343, so 1080/343 = 3 columns.
	 * The row width is 340*3+9 = 1029, leaving 51 pixels, which is 17 per column. The result is
	 * 357, below the max of 360, so it is kept.
	 */
	private int applyThumbnailSize()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dis = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dis);
		
		// On Android TV the available width is the grid's own width, not the display width.
		int screenWith = dis.widthPixels;
		
		if (SDKHelper.isAndroidTV(this))
			screenWith = m_gridView.getWidth();
		
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE)
		{
			if (dis.widthPixels > dis.heightPixels)
			{
			}
		}

		// These defaults apply when no branch below matches, for example a display under 1180
		// pixels in both dimensions.
		int thumbnailSize = 120;
		int maxSize = 160;
		int smallestSize = 94;
		boolean tabletOverride = false;
		// A non-tablet at least 1800 pixels wide (width/300 > 5) gets five columns of width/5-20.
		// Setting tabletOverride skips the maxSize fallback further down.
		if (!SDKHelper.isTablet(this) && dis.widthPixels / 300 > 5)
		{
			thumbnailSize = dis.widthPixels / 5 - 20;
			maxSize = dis.widthPixels / 5;
			tabletOverride = true;
		}
		else if ((dis.widthPixels < 1760 && dis.heightPixels < 1760) && (dis.widthPixels >= 1180 || dis.heightPixels >= 1180))
		{
			thumbnailSize = 210;
			maxSize = 260;
			smallestSize = 160;
		}
		else if (dis.widthPixels >= 1760 || dis.heightPixels >= 1760)
		{
			if (SDKHelper.isTablet(this) || dis.widthPixels > dis.heightPixels)
			{
				thumbnailSize = 330;
				maxSize = 380;
				smallestSize = 240;
			}
			else
			{
				thumbnailSize = dis.widthPixels / 3 - 20;
				maxSize = dis.widthPixels / 3;
				smallestSize = 240;
			}
		}
		// thumbnailSize includes the 3 pixel spacing from here on
		thumbnailSize += 3;
		// Counts how many columns fit, each with its 3-pixel gap. A zero count is raised to 1
		// below.
		int widthCount = screenWith/thumbnailSize;
		int spaceUsed = 3;
		if (widthCount > 1)
			spaceUsed = 3*widthCount;
		if (widthCount < 1)
			widthCount = 1;
		
		// spaceLeft is what remains of the width after the row of columns and gaps. The loop adds
		// a column while the remainder could still hold one more.
		int spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
		while (spaceLeft >= thumbnailSize)
		{
			widthCount++;
			spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
		}
		// The leftover is shared evenly and added to each column, so the row spans the width.
		// Integer division drops the last few pixels.
		int spaceLeftEachColumn = spaceLeft/widthCount;
		int newThumbSize = (thumbnailSize-3) + spaceLeftEachColumn;
		
		// Caps the column count on tablets at 7 in landscape and 5 in portrait. Example: a
		// 1024x600 tablet with the 120 default gives 1024/120 = 8, which is more than 7. The size
		// becomes 1024/7 = 146, or 149 with the gap, so 6 columns fit in 894 pixels. That leaves
		// 130, or 21 each, for a final width of 167.
		if (SDKHelper.isTablet(this) && thumbnailSize - 3 > 0)
		{
			if (dis.widthPixels > dis.heightPixels)
			{
				if (dis.widthPixels/(thumbnailSize-3) > 7)
				{
					thumbnailSize = dis.widthPixels / 7;
					thumbnailSize += 3;
					widthCount = screenWith/thumbnailSize;
					spaceUsed = 3;
					if (widthCount > 1)
						spaceUsed = 3*widthCount;
					if (widthCount < 1)
						widthCount = 1;
					
					spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
					while (spaceLeft >= thumbnailSize)
					{
						widthCount++;
						spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
					}
					spaceLeftEachColumn = spaceLeft/widthCount;
					newThumbSize = (thumbnailSize-3) + spaceLeftEachColumn;
					tabletOverride = true;
				}
			}
			else
			{
				if (dis.widthPixels/(thumbnailSize-3) > 5)
				{
					thumbnailSize = dis.widthPixels / 5;
					thumbnailSize += 3;
					widthCount = screenWith/thumbnailSize;
					spaceUsed = 3;
					if (widthCount > 1)
						spaceUsed = 3*widthCount;
					if (widthCount < 1)
						widthCount = 1;
					
					spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
					while (spaceLeft >= thumbnailSize)
					{
						widthCount++;
						spaceLeft = screenWith % ((thumbnailSize-3) * widthCount + spaceUsed);
					}
					spaceLeftEachColumn = spaceLeft/widthCount;
					newThumbSize = (thumbnailSize-3) + spaceLeftEachColumn;
					tabletOverride = true;
				}
			}
		}
		// When the fitted width exceeds maxSize and no override applied, the same fit is tried
		// with smallestSize. That result is kept only if it gives a narrower column, which usually
		// means more columns.
		if (newThumbSize > maxSize && !tabletOverride)
		{
			int tmpthumbnailSize = smallestSize + 3;
			int tmpwidthCount = screenWith/tmpthumbnailSize;
			int tmpspaceUsed = 3;
			if (tmpwidthCount > 1)
				tmpspaceUsed = 3*tmpwidthCount;
			
			int tmpspaceLeft = screenWith % (smallestSize * tmpwidthCount + tmpspaceUsed);
			while (tmpspaceLeft >= tmpthumbnailSize)
			{
				tmpwidthCount++;
				tmpspaceLeft = screenWith % (smallestSize * tmpwidthCount + tmpspaceUsed);
			}
			int tmpspaceLeftEachColumn = tmpspaceLeft/tmpwidthCount;
			int tmpnewThumbSize = smallestSize + tmpspaceLeftEachColumn;
			if (tmpnewThumbSize < newThumbSize)
			{
				newThumbSize = tmpnewThumbSize;
				widthCount = tmpwidthCount;
			}
		}
		// The 3-pixel spacing matches the 3 pixels per column assumed above. NO_STRETCH keeps the
		// computed column width instead of letting the grid widen columns.
		m_gridView.setHorizontalSpacing(3);
		m_gridView.setVerticalSpacing(3);
		m_gridView.setColumnWidth(newThumbSize);
		m_gridView.setNumColumns(widthCount);
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		m_gridView.setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(m_gridView, getResources().getColor(R.color.accent));
		return newThumbSize;
	}
	
	/**
	 * Builds the grid for an image list: sets m_gridView, sizes it, installs the adapter, wires
	 * taps and the context menu, restores the scroll position and shows an empty-state dialog if
	 * needed. It touches views, so it must run on the UI thread.
	 */
	public void populate(List<SmugImage> images)
	{
        m_gridView = (GridView)findViewById(R.id.grid);
        
        int newThumbSize = applyThumbnailSize();
        m_largeThumbnails = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("largeThumbnails", false);
        
        m_gridView.setAdapter(new ThumbnailListAdapter(this, images, newThumbSize));
        registerForContextMenu(m_gridView);

        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// In multiselect mode a tap toggles the cell's check mark in place. Otherwise it
				// opens the gallery at the tapped position, with the current filters.
				if (isMultiselect())
				{
					setSelected(position, !isSelected(position));
					updateView(position);
					SDKHelper.invalidateActionMode(m_actionMode);
				}
				else
				{
		        	m_smugMug.cleanup();
		        	
		        	// Snapshot of the ratings count, so onResume can tell whether the gallery
		        	// added ratings.
		        	m_oldRatingsSize = (m_ratings != null) ? m_ratings.size() : 0;
		
					Intent intent = new Intent();
					intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
					intent.putExtra("account", getSmugMug().getAccount());
					intent.putExtra("album", getSmugAlbum());
					intent.putExtra("selection", position);
					intent.putExtra("filter", getRatingFilter());
					intent.putExtra("tagFilter", getTagFilter());
					// Request code 202 is shared with settings and the slideshow, and
					// onActivityResult handles all three the same way.
					startActivityForResult(intent, 202);
				}
			}});
        
        // onPause stores the first visible position here. A value of 0 is the top, so no scroll is
        // needed.
        int selection = getIntent().getIntExtra("selection", 0);
        if (selection > 0)
    		m_gridView.setSelection(selection);

        checkDialog();
	}
	
	/**
	 * Redraws the check mark of one cell without refreshing the whole adapter. Cells that are off
	 * screen are skipped, and the adapter draws their state when they scroll into view.
	 */
	private void updateView(int position)
	 {
		 final GridView gridView = (GridView) findViewById(R.id.grid);
		   int wantedPosition = position;
		   int firstPosition = gridView.getFirstVisiblePosition();
		   int wantedChild = wantedPosition - firstPosition;
		   // Say, first visible position is 8, you want position 10, 
		   // wantedChild will now be 2
		   // So that means your view is child #2 in the ViewGroup:
		   if (wantedChild < 0 || wantedChild >= gridView.getChildCount()) {
		     // Would not be in the view, if it was, the value would be positive and matching the child index
		 	    return;
		   }
		   View view = gridView.getChildAt(wantedChild);
		   if (view != null)
		   {
			   // The cell's tag is an ImageView whose own tag is the ViewHolder holding the
			   // check-mark image.
			   if (isSelected(position))
				   ((ViewHolder)((ImageView)view.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.btn_check_buttonless_on);
			   else
				   ((ViewHolder)((ImageView)view.getTag()).getTag()).m_checkBox.setImageDrawable(null);
		   }
	 }

	/**
	 * Shows an empty-state dialog when the grid has no items. Contacts, searches and other albums
	 * get different text. OK closes the activity, and refresh (not offered for searches) reloads.
	 * Any Throwable is logged and swallowed, which leaves the empty grid in place.
	 */
	public void checkDialog() {
		try
		{
	        if (m_gridView != null && m_gridView.getCount() == 0)
	        {
	        	if (m_smugAlbum.isContact())
		        	new MaterialDialog.Builder(ThumbnailActivity.this)
			        .title(R.string.photostitle)
			        .content("This contact does not have any public photos.")
			        .positiveText(R.string.dialog_ok)
			        .onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
							ThumbnailActivity.this.finish();
						}
					})
			        .negativeText(R.string.menu_refresh)
			        .onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
							refresh();
						}
					})
			        .show();
				else if (m_smugAlbum.isSearch())
		        	new MaterialDialog.Builder(ThumbnailActivity.this)
			        .title(R.string.photostitle)
			        .content("The search returned no photos.")
			        .positiveText(R.string.dialog_ok)
			        .onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
							ThumbnailActivity.this.finish();
						}
					})
			        .show();
				else
				{
					String message;
					// The album with id "CONTACTS" gets its own message when empty.
					if ("CONTACTS".equals(m_smugAlbum.get("id")))
						message = "You have no photos from contacts.  Add contacts in to see photos in this album.";
					else
						message = getString(R.string.photosempty);
		        	new MaterialDialog.Builder(ThumbnailActivity.this)
			        .title(R.string.photostitle)
			        .content(message)
			        .positiveText(R.string.dialog_ok)
			        .onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
								ThumbnailActivity.this.finish();
						}
					})
			        .negativeText(R.string.menu_refresh)
			        .onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
							refresh();
						}
					})
			        .show();
				}
	        }
		}
		catch (Throwable t)
		{
			SmugMug.log("", t);
		}
	}
	
	public GridView getGridView()
	{
		return m_gridView;
	}
	
	public SmugMug getSmugMug()
	{
		return m_smugMug;
	}
	
	public SmugAlbum getSmugAlbum()
	{
		return m_smugAlbum;
	}

	/**
	 * Dismisses the current progress dialog and stops the swipe-refresh spinner. The field is set
	 * to null afterwards, so repeated calls do nothing. An exception from dismiss is printed and
	 * otherwise ignored.
	 */
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	
	/**
	 * Lets other code hand over a dialog so that stopProgress and onPause dismiss it.
	 */
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}
	
	/**
	 * Saves the first visible position into this activity's intent, where populate reads it back,
	 * then cancels the adapter's pending work, releases the media scanner and restarts the
	 * thumbnail prefetcher.
	 */
	@Override
	protected void onPause()
	{
		stopProgress();
        GridView gridView = (GridView)findViewById(R.id.grid);
		if (gridView != null)
		{
			int selection = 0;
			int position = gridView.getFirstVisiblePosition();
			selection = position;
       		getIntent().putExtra("selection", selection);
			if (gridView.getAdapter() != null)
			{
				ThumbnailListAdapter adapter = (ThumbnailListAdapter)gridView.getAdapter();
				adapter.cancel();
			}
		}
        if (m_scanner != null)
        {
       		m_scanner.disconnect();
       		m_scanner = null;
        }
		Prefetcher.restart(this, "thumbnail");
		super.onPause();
	}

	/**
	 * Re-reads the ratings and reloads the images when their count changed, but only if the grid
	 * has already been populated. On Wi-Fi, albums with more than 15 images are queued for
	 * prefetch starting at the first visible cell.
	 */
	@Override
	protected void onResume() {
		readRatings();
		
		if (m_ratings != null && m_ratings.size() != m_oldRatingsSize && m_gridView != null && m_gridView.getAdapter() != null)
		{
			new GetImagesAsyncTask(this, false, true).execute();
		}

	    if (SDKHelper.isWIFI(this))
	    {
	        GridView gridView = (GridView)findViewById(R.id.grid);
	        if (gridView != null && gridView.getAdapter() != null)
	        {
	        	List<SmugImage> images = ((ThumbnailListAdapter)gridView.getAdapter()).getImages();
				if (images != null && images.size() > 15)
				{
       				int position = gridView.getFirstVisiblePosition();
			       	Prefetcher.enqueue(this, getSmugMug(), getSmugAlbum(), images, "thumbnail", position);
				}
	        }
		}
	    super.onResume();
	}
	
	@Override
    protected void onDestroy()
    {
        if (m_scanner != null)
        {
       		m_scanner.disconnect();
       		m_scanner = null;
        }
    	super.onDestroy();
   }
	
	/**
	 * Keeps the filters across a configuration change only when at least one is active, for
	 * example rating 3 or tag "beach".
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_ratingFilter > 0 || m_tagFilter.length() > 0)
		{
			LastConfiguration lastConfig = new LastConfiguration();
			lastConfig.m_ratingFilter = m_ratingFilter;
			lastConfig.m_tagFilter = m_tagFilter;
			return lastConfig;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the single-item menu. In multiselect mode nothing is added. Delete and move are
	 * hidden in every case here, and read-only mode also hides the wallpaper item. The
	 * long-pressed position is stored for the item handlers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (!isMultiselect())
		{
			getMenuInflater().inflate(R.menu.imagecontextmenu, menu);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			MenuItem w = menu.findItem(R.id.wallpaper);
			MenuItem d = menu.findItem(R.id.delete);
			MenuItem m = menu.findItem(R.id.move);
			if (prefs.getBoolean("readonly", false))
			{
				w.setVisible(false);
				d.setVisible(false);
				m.setVisible(false);
			}
			else
				menu.findItem(R.id.wallpaper).setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));
			menu.findItem(R.id.delete).setVisible(false);
			menu.findItem(R.id.move).setVisible(false);
	
			if (SDKHelper.isTV(this))
			{
				MenuItem save = menu.findItem(R.id.save);
				save.setVisible(false);
				MenuItem send = menu.findItem(R.id.send);
				send.setVisible(false);
			}

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// The chosen handler reads this position later, possibly after a permission dialog.
			m_position = info.position;
			
			if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum))
			{
				d.setVisible(false);
				m.setVisible(false);
			}
			else if (m_smugAlbum.isContact() || m_smugAlbum.isSearch())
			{
				d.setVisible(false);
				m.setVisible(false);
			}
		}
	}
	
	/**
	 * Looks up the image at m_position for each action. Actions that return a dialog store it in
	 * m_progressDialog so stopProgress can dismiss it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		GridView gridView = (GridView)findViewById(R.id.grid);
		SmugImage si = null;
		
		switch (item.getItemId())
		{
		case R.id.save:
			onSave();
			break;
		case R.id.wallpaper:
			onSetWallpaper();
			break;	
		case R.id.viewstream:
		{
			Intent intent = new Intent();
			intent.setClass(this, SelectAlbumActivity.class);
			SmugAlbum album = new SmugAlbum();
			album.put("contact", true);
			gridView = (GridView)findViewById(R.id.grid);
			si = (SmugImage)gridView.getAdapter().getItem(m_position);
			album.put("name", si.get("username"));
			String user = (String)si.get("User");
			// The user id is the text between "/user/" and "/albumid/". For example,
			// ".../user/abc/albumid/9" gives "abc", since start+6 skips "/user/". If either marker
			// is missing, no activity is opened.
			int start = user.indexOf("/user/");
			int end = user.indexOf("/albumid/", start);
			if (start != -1 && end != -1)
			{
				user = user.substring(start+6, end);
				album.put("id", user);
				intent.putExtra("contactAlbum", album);
				startActivity(intent);
			}
			break;
		}
		case R.id.details:
			gridView = (GridView)findViewById(R.id.grid);
			si = (SmugImage)gridView.getAdapter().getItem(m_position);
			m_progressDialog = ImageContextMenu.showImageInfo(this, m_smugMug, m_smugAlbum, si);
			break;
		case R.id.send:
			gridView = (GridView)findViewById(R.id.grid);
			si = (SmugImage)gridView.getAdapter().getItem(m_position);
			m_progressDialog = ImageContextMenu.sendImage(this, m_smugMug, m_smugAlbum, si);
			break;
		case R.id.move:
			gridView = (GridView)findViewById(R.id.grid);
			si = (SmugImage)gridView.getAdapter().getItem(m_position);
			List<SmugImage> images = new ArrayList<SmugImage>(1);
			images.add(si);
			ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
			break;
		case R.id.delete:
			gridView = (GridView)findViewById(R.id.grid);
			si = (SmugImage)gridView.getAdapter().getItem(m_position);
			ImageContextMenu.delete(this, m_smugMug, m_smugAlbum, (String)si.get("id"));
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}
	
	/**
	 * Code 1 is the storage permission asked for by onSave, and code 2 is the wallpaper permission
	 * asked for by onSetWallpaper. A denial does nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			onSavePermission();
		}
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			onSetWallpaperPermission();
		}
	}
	
	/**
	 * Sets the image at m_position as wallpaper once SET_WALLPAPER is held. Otherwise it asks
	 * first, and onRequestPermissionsResult continues the flow.
	 */
	public void onSetWallpaper()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) ==  PackageManager.PERMISSION_GRANTED)
		{
			onSetWallpaperPermission();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
		}
	}
		
	public void onSetWallpaperPermission()
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		SmugImage si = (SmugImage)gridView.getAdapter().getItem(m_position);
		m_progressDialog = WallpaperManager.setWallpaper(this, m_smugMug, m_smugAlbum, si);
	}
	
	/**
	 * Same pattern as onSetWallpaper, with WRITE_EXTERNAL_STORAGE and request code 1.
	 */
	public void onSave()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_GRANTED)
		{
			onSavePermission();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}
		
	public void onSavePermission()
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		SmugImage si = (SmugImage)gridView.getAdapter().getItem(m_position);
		m_progressDialog = ImageContextMenu.saveImage(this, m_smugMug, m_smugAlbum, si);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The try block and the fallback inflate the same menu resource.
		try {
			inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
		}
		catch (Throwable t)
		{
			SmugMug.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
		}
		return true;
	}
	
	/**
	 * Depends on the item order in the menu resource. Items before shareMultiple are shown only
	 * outside multiselect. From shareMultiple on, items are shown only in multiselect and are
	 * enabled only while something is selected, except cancel, which stays enabled. For example,
	 * in multiselect with nothing checked, share shows but is disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean v = !isMultiselect();
		boolean e = true;
		for (int i=0; i<menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.shareMultiple)
			{
				v = isMultiselect();
				e = getSelection().size() > 0;
			}
			item.setVisible(v);
			if (item.getItemId() != R.id.cancel)
				item.setEnabled(e);
		}
		
		// Multiple selection is hidden for other users' albums, contact streams and searches.
		if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum) || m_smugAlbum.isContact() || m_smugAlbum.isSearch())
		{
			menu.findItem(R.id.selectMultiple).setVisible(false);
		}
		
		MenuItem item = menu.findItem(R.id.sendLogs);
		item.setVisible(Constants.DEBUG_EMAIL);
		if (SDKHelper.isTV(this))
		{
			item = menu.findItem(R.id.selectMultiple);
			item.setVisible(false);
			item = menu.findItem(R.id.filter);
			item.setVisible(false);
		}
		prepareCastButton(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Until populate has set m_gridView, every item, home included, is consumed without action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (m_gridView == null)
			return true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.settings:
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("account", m_smugMug.getAccount());
			startActivityForResult(i, 202);
			break;
		case R.id.refresh:
			refresh();
			break;
		case R.id.slideshow:
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("account", getSmugMug().getAccount());
			intent.putExtra("album", getSmugAlbum());
			intent.putExtra("slideshow", true);
			intent.putExtra("filter", getRatingFilter());
			intent.putExtra("tagFilter", getTagFilter());
			startActivityForResult(intent, 202);
			break;
		case R.id.filter:
			showRatingFilter();
			break;
		case R.id.selectMultiple:
			enableMultiselect();
			m_actionMode = SDKHelper.startActionMode(this);
			break;
		case R.id.shareMultiple:
			shareMultiple();
			disableMultiselect();
			break;
		case R.id.cancel:
			disableMultiselect();
			break;
		case R.id.sendLogs:
			// After the collected log is emailed, it is replaced with an empty builder so the next
			// email starts fresh.
			Constants.sendEmail(this, SmugMug.m_logBuilder.toString());
			SmugMug.m_logBuilder = new StringBuilder();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
	
	/**
	 * Returns 0 when no ratings are loaded or the id has no rating.
	 */
	public int getRating(String id)
	{
		if (m_ratings != null)
		{
			Integer rating = m_ratings.get(id);
			if (rating != null)
				return rating.intValue();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Reads the per-album file "ALBUM_R_<album id>". A missing file is silently ignored and leaves
	 * m_ratings as it was, which is null if nothing was ever read. Other errors are logged.
	 */
	public void readRatings()
	{
		try
		{
			FileInputStream input = SDKHelper.openFileInput(this, "ALBUM_R_"+m_smugAlbum.get("id"));
			m_ratings = RatingFile.read(input);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Throwable t)
		{
			SmugMug.log("Error opening rating file 'ALBUM_R_" + m_smugAlbum.get("id") + "'", t);
		}
	}

	public void showRatingFilter() {
		// Uses R.id.filter as a managed dialog id. Android calls onCreateDialog for it only the
		// first time, then reuses the dialog.
		showDialog(R.id.filter);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case R.id.filter:
			dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
			.title(R.string.menu_filter)
			.customView(R.layout.ratingfilter, false)
			.build();
			((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
			final Dialog itemDialog = dialog;
			((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						// Row 0 clears the filter. Any other row maps to 5-position, so row 1
						// gives 4 and row 4 gives 1.
						if (position == 0)
							filterRating(0);
						else
							filterRating(5-position);
						itemDialog.dismiss();
					}
			});
			break;
		}
		return dialog;
	}
	
	/**
	 * Carries both filters across a configuration change, with defaults that mean no filter.
	 */
	public class LastConfiguration
	{
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
	}
	
	/**
	 * Counts each comma-separated keyword across all adapter items. Tokens are not trimmed, so
	 * "sun" and " sun" count separately. The tags are listed as "tag (count)", sorted without
	 * regard to case, in a multi-choice dialog. If no image has keywords, an OK dialog is shown
	 * instead.
	 */
	public static void showTagFilter(final ITagFilterActivity context, final SharedImageAdapter adapter)
	{
		int sz = adapter.getCount();
		Map<String, Integer> tagMap = new HashMap<String, Integer>();
		for (int i=0; i<sz; i++)
		{
			SmugImage image = (SmugImage)adapter.getItem(i);
			
			String keywords = (String)image.get("Keywords");
			if (keywords != null)
			{
				StringTokenizer st = new StringTokenizer(keywords, ",");
				while (st.hasMoreTokens())
				{
					String token = st.nextToken();
					Integer c = tagMap.get(token);
					if (c == null)
						tagMap.put(token, 1);
					else
						tagMap.put(token, c+1);
				}
			}
		}
		
		if (tagMap.size() == 0)
			Constants.showOKDialog((Context)context, R.string.menu_tagfilter, R.string.error_notags);
		else
		{
			List<String> tagItems = new ArrayList<String>();
			Iterator<String> iter = tagMap.keySet().iterator();
			while (iter.hasNext())
			{
				String tag = iter.next();
				tagItems.add(tag + " (" + String.valueOf(tagMap.get(tag)) +")");
			}
			Collections.sort(tagItems, new Comparator<String>() {
				  public int compare(String s1, String s2) {
				    return s1.compareToIgnoreCase(s2);
				  }}
			);
			final CharSequence[] tags = new CharSequence[tagMap.size()];
			for (int i=0; i<tagItems.size(); i++)
				tags[i] = tagItems.get(i);
			// AlertDialog writes each check and uncheck into this array, which the OK handler
			// reads.
			final boolean[] selections = new boolean[tags.length];
			AlertDialog dialog = (new AlertDialog.Builder((Context)context))
			.setTitle(R.string.menu_tagfilter)
			.setMultiChoiceItems(tags, selections, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					Log.i("ME", tags[which] + " selected: " + isChecked);
				}
			})
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					// Joins the checked tags with commas. For example, checking "Beach (3)" and
					// "sun (1)" gives "Beach,sun". With nothing checked, the result is the empty
					// string, meaning no tag filter.
					String st = "";
					for (int j=0; j<selections.length; j++)
					{
						if (selections[j])
						{
							if (st.length() > 0)
								st += ",";
							String t = tags[j].toString();
							// The tag is recovered by cutting the " (count)" suffix from the
							// label.
							st += t.substring(0, t.lastIndexOf(" ("));
						}
					}
					context.setTagFilter(st);
				break;
				}
					
				}
		    })
			.setNegativeButton(R.string.menu_clearfilter, new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				context.setTagFilter("");
				}
		    })
			.show();
			// For remote and D-pad navigation, left and right move focus between OK and clear.
			// Right from OK goes to clear, and right from anywhere else goes to OK.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled = false;
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).hasFocus())
							((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
						else
							((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
						handled = true;
					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).hasFocus())
							((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
						else
							((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
						handled = true;
					}
					return handled;
				}});
		}
	}
 
	/**
	 * Stores a comma-joined tag list, where an empty string means no filter, and reloads the
	 * images.
	 */
	public void setTagFilter(String tagFilter)
	{
		m_tagFilter = tagFilter;
		new GetImagesAsyncTask(this, false, true).execute();
	}
	
	public String getTagFilter()
	{
		return m_tagFilter;
	}

	public void filterRating(int rating) {
		m_ratingFilter = rating;
		new GetImagesAsyncTask(this, false, true).execute();
	}

	public int getRatingFilter()
	{
		return m_ratingFilter;
	}
	
	/**
	 * Clears the rating filter without reloading, and returns the new value, 0.
	 */
	public int resetRatingFilter()
	{
		return m_ratingFilter = 0;
	}

	/**
	 * Code 202 covers the gallery, settings and slideshow. If the large-thumbnails preference
	 * changed, the grid is resized, the new size is pushed to the adapter, and the adapter is set
	 * again to rebuild the cells. That path returns before the result code is checked. Codes 201
	 * and 204 refresh on RESULT_OK (-1).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 202) {
			SelectAlbumActivity.checkLogging(this);
			if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("largeThumbnails", false) != m_largeThumbnails)
			{
				m_largeThumbnails = !m_largeThumbnails;
				m_gridView = (GridView)findViewById(R.id.grid);
				if (m_gridView != null && m_gridView.getAdapter() != null)
				{
					int newThumbSize = applyThumbnailSize();
					((ThumbnailListAdapter)m_gridView.getAdapter()).setSize(newThumbSize);
					m_gridView.setAdapter((ThumbnailListAdapter)m_gridView.getAdapter());
				}
				return;
			}
			
			if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
			else if (resultCode == Constants.RESULT_REFRESH)
			{
				new GetImagesAsyncTask(this, false, true).execute();
			}
		}
		else if (requestCode == 201) {
			if (resultCode == -1)
				refresh();
		}
		else if (requestCode == 204) {
			if (resultCode == -1)
			{
				refresh();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a refresh dialog for stopProgress to dismiss, then reloads with the first flag set.
	 */
	@Override
	public void refresh() {
        String title = getResources().getString(R.string.menu_refresh);
        String message = getResources().getString(R.string.message_refreshing);
		m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, title, message, true, false);
		new GetImagesAsyncTask(this, true, false).execute();
	}
	
	/**
	 * Keeps at most one scanner connection. A previous one is disconnected first. The file is
	 * scanned as image/jpeg once the connection is up, and the connection closes itself when the
	 * scan completes. onPause and onDestroy also close it.
	 */
	@Override
	public void scan(final String filename) {
        if (m_scanner != null)
        {
       		m_scanner.disconnect();
        }
        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				if (m_scanner != null)
				{
					try
					{
						m_scanner.scanFile(filename, "image/jpeg");
					}
					catch (Throwable t)
					{
						SmugMug.log("", t);
					}
				}
			}

			@Override
			public void onScanCompleted(String filename, Uri uri) {
				if (m_scanner != null)
				{
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
        });
        m_scanner.connect();
	}
	
	public boolean isMultiselect()
	{
		return m_multipleSelect;
	}
	
	/**
	 * Positions that were never toggled count as unselected.
	 */
	public boolean isSelected(int position)
	{
		Boolean val = m_selectMap.get(position);
		if (val == null)
			return false;
		return val.booleanValue();
	}
	
	public void setSelected(int position, boolean checked)
	{
		m_selectMap.put(position, checked);
	}
	
	/**
	 * Starts with an empty selection, and notifyDataSetChanged redraws every cell. The grid must
	 * already have an adapter.
	 */
	public void enableMultiselect()
	{
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = true;
		GridView gridView = (GridView)findViewById(R.id.grid);
		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
		((SharedImageAdapter)adapter).notifyDataSetChanged();
		if (!SDKHelper.isTV(this))
			Toast.makeText(ThumbnailActivity.this, R.string.tip_tapselect, Constants.DURATION_ERROR).show();
	}
	
	/**
	 * Drops the selection and redraws the cells without check marks.
	 */
	public void disableMultiselect()
	{
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = false;
		GridView gridView = (GridView)findViewById(R.id.grid);
		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
		((SharedImageAdapter)adapter).notifyDataSetChanged();
	}
	
	/**
	 * Returns the checked images in ascending position order. Entries toggled back to false are
	 * skipped. For example, checking 4, then 2, then unchecking 4 returns only item 2.
	 */
	public List<SmugImage> getSelection()
	{
		GridView gridView = (GridView)findViewById(R.id.grid);
		SharedImageAdapter adapter = (SharedImageAdapter)gridView.getAdapter();
		List<SmugImage> selection = new ArrayList<SmugImage>();
		Iterator<Integer> iter = m_selectMap.keySet().iterator();
		while (iter.hasNext())
		{
			int key = iter.next();
			if (isSelected(key))
				selection.add((SmugImage)adapter.getItem(key));
		}
		return selection;
	}
	
	public void moveMultiple()
	{
		List<SmugImage> images = getSelection();
		ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
	}
	
	public void deleteMultiple()
	{
		List<SmugImage> images = getSelection();
		ImageContextMenu.deleteMultiple(this, m_smugMug, m_smugAlbum, images);
	}

	public void shareMultiple()
	{
		List<SmugImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(this, m_smugMug, m_smugAlbum, images);
	}
	
	/**
	 * True when any image has a non-null "longitude". Latitude is not checked, and a null list
	 * gives false.
	 */
	public static boolean hasGeo(List<SmugImage> images)
	{
		if (images != null)
		{
			for (SmugImage image : images)
			{
				Double longitude = (Double)image.get("longitude");
				if (longitude != null)
					return true;
			}
		}
		return false;
	}

	@Override
	public void castStarted() {
		castLogo();
	}
}
