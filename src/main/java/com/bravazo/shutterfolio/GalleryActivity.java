/*
 * Full-screen viewer for one album's photos and videos, or a slideshow across several albums,
 * built on a GalleryWidget pager whose content StartGalleryAsyncTask loads. A tap toggles an
 * overlay of arrows, zoom, menu, star rating and caption; in auto-hide mode a Timer-driven
 * HideOverlayTimerTask hides it again after DELAY ms. Ratings are kept in m_ratings and written to
 * a private per-album file after each change. A slideshow is a chain of one-shot ProgressSlideShow
 * timer tasks, each advancing at most one page; downloadForSlideShow, castImageLoaded and
 * videoCompleted schedule the next. Slideshow and filter state survive pause and configuration
 * changes in a LastConfiguration, and the multi-album list is stored as a gzip-serialized file.
 */
package com.bravazo.shutterfolio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.RatingListAdapter;
import com.bravazo.shutterfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.RatingFile;
import com.bravazo.shutterfolio.tasks.StartGalleryAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Milliseconds the overlay stays up in AUTO_HIDE mode before a HideOverlayTimerTask hides it.
	 * Each user action on the overlay cancels and reschedules it.
	 */
	private static int DELAY = 3750;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_smugAlbum = null;
	private GalleryWidget	m_gallery = null;
	private ImageButton m_leftButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_zoomButton = null;
	private ImageButton m_menuButton = null;
	private RatingBar m_ratingsBar = null;
	/**
	 * True while the overlay controls are shown. onSingleTapUp flips it, and HideOverlayTimerTask
	 * clears it.
	 */
	private boolean m_overlayDisplayed = false;
	/**
	 * The one pending auto-hide task, or null. Every place that schedules a new one cancels this
	 * first, so only the latest DELAY countdown can hide the overlay.
	 */
	private HideOverlayTimerTask m_timer = null;
	/**
	 * Non-null exactly while a slideshow runs. Holds the next pending advance step, so cancelling
	 * it stops the next page change.
	 */
	private ProgressSlideShow	m_slideshow = null;
	/**
	 * Registered only when the activity starts as a slideshow. onDestroy unregisters it only when
	 * it is non-null.
	 */
	private BroadcastReceiver mStopSlideshowReceiver;
	/**
	 * Set to 1 by onZoom when the zoom WebView is added.
	 */
	private int m_zoomLevel = 0;
	private MaterialDialog m_progressDialog = null;
	/**
	 * Image id to star count for this album. It stays null until a rating file is read or the
	 * first rating is set; ids rated 0 are removed, not stored.
	 */
	private HashMap<String, Integer> m_ratings = null;
	private TextView m_header = null;
	private TextView m_caption = null;
	private TextView m_count = null;
	/**
	 * Minimum star rating passed in from the intent or chosen in the filter dialog; 0 means no
	 * rating filter.
	 */
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	/**
	 * State carried across recreation or pause: whether a slideshow should restart, whether it was
	 * paused, and the two filters.
	 */
	private LastConfiguration m_lastConfig = null;
	/**
	 * Snapshots of the honorHiddenPhotos and autoRotate preferences. onResume compares them with
	 * current values to decide whether the gallery must be reloaded.
	 */
	private boolean m_isHidden = true;
	private boolean m_isRotate = true;
	/**
	 * Last page reported by onPageSelected.
	 */
	private int m_lastSelected = 0;
	/**
	 * Open media scanner connection from scan(). It is disconnected on completion, in onPause or
	 * in onDestroy.
	 */
	private MediaScannerConnection m_scanner = null;
	/**
	 * Albums read from the SlideshowAlbums file for a multi-album slideshow. Used to rebuild
	 * SlideshowGalleryPagerAdapter when the slideshow wraps or refreshes.
	 */
	private SmugAlbum[] m_slideshowAlbums = null;
	
	public static final String INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.shutterfolio.GalleryActivity.STOP_SLIDESHOW";	

	/**
	 * Values of the "overlay" preference. AUTO_HIDE hides the overlay after DELAY, TOGGLE leaves
	 * it until the next tap, ALWAYS_OFF keeps it from showing.
	 */
	public static final int AUTO_HIDE = 0;
	public static final int TOGGLE = 1;
	public static final int ALWAYS_OFF = 2;

	/**
	 * Reads the overlay mode fresh on each call, so a change in settings takes effect without
	 * recreating the activity. The default is AUTO_HIDE.
	 */
	private int getOverlayPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		return 	prefs.getInt("overlay", AUTO_HIDE);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		// Window flags and features must be set before super.onCreate and setContentView. Phones
		// lose the title bar; tablets get an action bar drawn over the content.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (!SDKHelper.isTablet())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		super.onCreate(icicle);

		setContentView(R.layout.gallery);

		// Gives the toolbar a translucent black background. Any failure is swallowed and leaves
		// the layout's default.
		try
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
			ColorDrawable bg = new ColorDrawable(0xaa000000);
			toolbar.setBackground(bg);

		} catch (Throwable t) {
		};
		
		SDKHelper.homeUp(this);
		
		View v = findViewById(R.id.gallerylayout);
		SDKHelper.lightsOut(this, v);
		SDKHelper.enableOverflowMenu(this);
		
		// The intent must carry a serialized Account and SmugAlbum. m_smugAlbum is dereferenced
		// right below without a null check.
		Intent intent = getIntent();
		Account account = (Account)intent.getSerializableExtra("account");
		m_smugAlbum = (SmugAlbum)intent.getSerializableExtra("album");
		
		m_smugMug = SmugMug.getInstance(this, account);
		m_ratingFilter = intent.getIntExtra("filter", 0);
		m_tagFilter = intent.getStringExtra("tagFilter");
		if (m_tagFilter == null)
			m_tagFilter = "";

		// Ratings are stored per album in a private file named "ALBUM_R_" plus the album id, the
		// same name saveRatings writes. A missing file just leaves m_ratings null, so every image
		// reads as 0 stars.
		try
		{
			FileInputStream in = SDKHelper.openFileInput(this, "ALBUM_R_"+m_smugAlbum.get("id"));	
			m_ratings = RatingFile.read(in);
		}
		catch (FileNotFoundException e)
		{
			// no ratings saved yet
		}
		catch (Throwable t)
		{
			SmugMug.log("Error opening rating file 'ALBUM_R_"+m_smugAlbum.get("id")+"'", t);
		}
		
		checkAmazonMargins();

		if (m_smugAlbum.get("Title") != null)
			getSupportActionBar().setTitle(String.valueOf(m_smugAlbum.get("Title")));

		LinearLayout l = (LinearLayout)findViewById(R.id.gallerylayout);
		m_gallery = new GalleryWidget(this);
		m_gallery.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // A normal gallery keeps two pages on each side alive when the device reports at least 128
        // for getMaxMemory. Slideshows keep the pager's default to save memory.
        final boolean slideshow = intent.getBooleanExtra("slideshow", false);
    	if (!slideshow && SDKHelper.getMaxMemory(this) >= 128)
    		m_gallery.setOffscreenPageLimit(2);		

    	m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));
		m_gallery.setHorizontalFadingEdgeEnabled(false);
		m_gallery.setVerticalFadingEdgeEnabled(false);
		m_gallery.setFadingEdgeLength(0);
		m_gallery.setBackgroundColor(getResources().getColor(android.R.color.black));
		// Runs on every page change, from swipes, arrow buttons or slideshow steps.
		m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int selected)
			{
				stopCurrentVideo();
				m_lastSelected = selected;
				// Asks Prefetcher for more images once the user is more than ten pages past
				// Prefetcher.INDEX; for example, with INDEX 20, selecting page 31 triggers it.
				// Multi-album slideshows skip this because their pages span several albums.
				if (selected > (Prefetcher.INDEX+12-2) &&
						!isMultiSlideshow())
				{
					SmugMug.log("prefetching more images from "+selected);
					List<SmugImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
					Prefetcher.enqueue(GalleryActivity.this, m_smugMug, m_smugAlbum, images, "image", selected);
				}
				
				if (isCasting())
					castVideoStopped(selected);
				
				// With the overlay up, the rating bar and caption follow the new page. With it
				// down and no slideshow running, the caption shows alone only when
				// alwaysShowCaptions is set and the caption has non-blank text.
				if (m_overlayDisplayed)
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();

					m_ratingsBar.setRating(getRating((String)image.get("id"))); 
					loadCaption(image);
				}
				else if (m_caption != null && m_slideshow == null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GalleryActivity.this.getBaseContext());
					if (prefs.getBoolean("alwaysShowCaptions", false))
					{
						SmugImage image = (SmugImage)m_gallery.getSelectedItem();

						m_caption.setVisibility(View.VISIBLE);
						GalleryActivity.this.loadCaption(image);
						CharSequence text = m_caption.getText();
						if (text.toString().trim().equals(""))
							m_caption.setVisibility(View.GONE);
					}
					else
						m_caption.setVisibility(View.GONE);
				}
			}
		});
		l.addView(m_gallery);
		registerForContextMenu(m_gallery);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_isHidden = prefs.getBoolean("honorHiddenPhotos", true);
		m_isRotate = prefs.getBoolean("autoRotate", true);

		m_header = (TextView)findViewById(R.id.header);
		m_header.setVisibility(View.GONE);
		m_caption = (TextView)findViewById(R.id.caption);
		m_caption.setVisibility(View.GONE);
		
		m_count = (TextView)findViewById(R.id.count);
		m_count.setTextSize(13);
		m_count.setVisibility(View.GONE);

		
		m_leftButton = (ImageButton)findViewById(R.id.left);
		m_leftButton.setImageResource(R.drawable.left);
		// Steps back one page and wraps from the first page to the last; with 5 images, position 0
		// goes to 4. Zoom and menu are hidden for MP4 items, and the auto-hide countdown restarts.
		m_leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopCurrentVideo();
				int selection = m_gallery.getSelectedItemPosition();
				selection -= 1;
				if (selection < 0)
					selection = m_gallery.getCount() - 1;
				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(selection);

				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_ratingsBar.setRating(getRating((String)image.get("id")));
				
				loadCaption(image);
				String format = (String)image.get("Format");
				if (!"MP4".equals(format))
				{
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
				}
				else
				{
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
				}

				if (getOverlayPreference() == AUTO_HIDE)
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		});

		
		m_rightButton = (ImageButton)findViewById(R.id.right);
		m_rightButton.setImageResource(R.drawable.right);
		// Steps forward one page and wraps from the last page to the first; with 5 images,
		// position 4 goes to 0. The rest mirrors the left button.
		m_rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopCurrentVideo();
				int selection = m_gallery.getSelectedItemPosition();
				selection += 1;
				if (selection == m_gallery.getCount())
					selection = 0;
				if (m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(selection);

				SmugImage image = (SmugImage)m_gallery.getSelectedItem();
				m_ratingsBar.setRating(getRating((String)image.get("id")));

				loadCaption(image);
				String format = (String)image.get("Format");
				if (!"MP4".equals(format))
				{
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
				}
				else
				{
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
				}

				if (getOverlayPreference() == AUTO_HIDE)
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		});

		m_zoomButton = (ImageButton)findViewById(R.id.zoombutton);
		m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
		m_zoomButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoom();
			}
		});
		
		m_menuButton = (ImageButton)findViewById(R.id.menubutton);
		m_menuButton.setImageResource(R.drawable.ic_menu_actions);
		// Before Ice Cream Sandwich the menu opens as a context menu: the overlay is toggled off
		// first, and the button is registered only while the menu opens. Later versions use a
		// PopupMenu whose clicks go through onContextItemSelected, so both paths share one handler
		// and the same prepareContextMenu visibility rules.
		m_menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					onSingleTapUp();
					registerForContextMenu(v);
					openContextMenu(v);
					unregisterForContextMenu(v);
				}
				else
				{
					PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
					popup.inflate(R.menu.imagecontextmenu);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							return onContextItemSelected(item);
						}
					});
					prepareContextMenu(popup.getMenu());	
					popup.show();
				}
			}
		});	

		// Four whole stars; a rating of 0 means unrated.
		m_ratingsBar = (RatingBar)findViewById(R.id.ratingbar);
		m_ratingsBar.setNumStars(4);
		m_ratingsBar.setStepSize(1);		
		// Only user changes are stored and saved to the rating file at once. Programmatic
		// setRating calls from page changes also land here but skip storage. On Honeycomb and
		// later the bar is dimmed to 0.4 alpha while it shows 0 stars.
		m_ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser)
			{
				if (fromUser)
				{
					if (m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}
								
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					setRating((String)image.get("id"), (int)rating);
					
					saveRatings();
					
					if (getOverlayPreference() == AUTO_HIDE)
					{
						m_timer = new HideOverlayTimerTask();
						new Timer().schedule(m_timer, DELAY);
					}
				}		
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					if (rating>0)
						ratingBar.setAlpha((float)1.0);
					else
						ratingBar.setAlpha((float)0.4);
				}
			}
		});
		
		// Any touch on the rating bar restarts the auto-hide countdown so the overlay stays while
		// the user rates. Returning false lets the bar still handle the touch.
		m_ratingsBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				if (getOverlayPreference() == AUTO_HIDE)
				{
					if (m_timer != null)
					{
						m_timer.cancel();
						m_timer = null;
					}

					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
				return false;
			}
		});


		// All overlay controls start hidden; onSingleTapUp shows them.
		m_leftButton.setAlpha((int)120);
		m_rightButton.setAlpha((int)120);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			m_ratingsBar.setAlpha((float)0.4);
		m_leftButton.setVisibility(View.GONE);
		m_rightButton.setVisibility(View.GONE);
		m_zoomButton.setVisibility(View.GONE);
		m_ratingsBar.setVisibility(View.GONE);
		m_menuButton.setVisibility(View.GONE);
		
		// After a configuration change the retained LastConfiguration overrides the intent's
		// filters.
		m_lastConfig = (LastConfiguration)getLastCustomNonConfigurationInstance();
		if (m_lastConfig != null)
		{
			m_ratingFilter = m_lastConfig.m_ratingFilter;
			m_tagFilter = m_lastConfig.m_tagFilter;
		}
			
		if (SDKHelper.isTV(this))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}

        // A slideshow launch registers a local broadcast receiver so other components can stop it
        // with INTENT_RECEIVER_STOP_SLIDESHOW. The "slideshow" extra is removed so a later reuse
        // of the intent does not restart it. The request is stored in m_lastConfig, which
        // doLastConfig consumes.
        if (slideshow)
        {
            mStopSlideshowReceiver = new BroadcastReceiver() 
	        {
	            @Override
	            public void onReceive(Context context, Intent intent) 
	            {
	                if (intent.getAction().equals(INTENT_RECEIVER_STOP_SLIDESHOW)) 
	                    // explicit stop from somewhere else
	                    stopSlideshow(false);
	            }
	        };

	        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(INTENT_RECEIVER_STOP_SLIDESHOW);
	        broadcastManager.registerReceiver(mStopSlideshowReceiver, intentFilter); // register to receive stop message
	        
            intent.removeExtra("slideshow");
            if (m_lastConfig == null)
            	m_lastConfig = new LastConfiguration();
 
            m_lastConfig.m_slideshow = true;
        }
		// Shows the overlay tip at most once, then clears the showImageHint flag.
		if (prefs.getBoolean("showImageHint", false) == true && !SDKHelper.isTV(this))
		{
			if (!SDKHelper.isTV(this))
				Toast.makeText(this, R.string.tip_overlay, Constants.DURATION_ERROR).show();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("showImageHint", false);
			SDKHelper.commit(edit);
		}
        
        // A multi-album slideshow builds its pages from the stored album list and starts at once.
        // Otherwise StartGalleryAsyncTask loads the album at the intent's "selection" position.
        if (isMultiSlideshow())
        {
			m_slideshowAlbums = readSlideshowAlbums(this);
			startSlideshow(false);
        }
        else
        {
        	int selection = intent.getIntExtra("selection", 0);
        	new StartGalleryAsyncTask(this, selection, false, false).execute();
		}
	}
	
	/**
	 * Starts the slideshow recorded in m_lastConfig in resume mode, without the start toast, then
	 * clears m_lastConfig so it runs only once.
	 */
	public void doLastConfig()
	{
		if (m_lastConfig != null)
		{
			if (m_lastConfig.m_slideshow == true)
				startSlideshow(true);
			m_lastConfig = null;
		}
	}
	
	/**
	 * Opens the selected image in a zoomable WebView added on top of the current page, with an
	 * exit button at the bottom left. The overlay is toggled off first if it is up. Nothing
	 * happens when there is no selected item or page view.
	 */
	public void onZoom()
	{
		if (m_overlayDisplayed)
			onSingleTapUp();
		SmugImage image = (SmugImage)m_gallery.getSelectedItem();
		FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
		
		if (image != null && f != null)
		{
			final WebView w = new WebView(getApplicationContext());
			w.setId(999990);
			w.setBackgroundColor(0xff000000);
			// The progress dialog is created only while loading is below 80%, so a load that jumps
			// straight to the end never shows one. Once shown, it updates its text and is
			// dismissed at 100%.
			w.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public synchronized void onProgressChanged(WebView view, int newProgress)
				{
					if (m_progressDialog != null)
					{
						m_progressDialog.setContent("Loading "+newProgress+"%");
						if (newProgress == 100)
						{
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
					}
					else if (newProgress < 80)	
						m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading "+newProgress+"%", true, false);
				}
			});
			
			w.setWebViewClient(new WebViewClient()
			{
				// Returning false keeps any link navigation inside this WebView.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					return false;
				}
			});
			SDKHelper.setScrollbarFadingEnabled(w, true);
			w.getSettings().setSupportZoom(true);
			w.getSettings().setBuiltInZoomControls(true);
			w.setInitialScale(160);
			String s = m_smugMug.getImageFileURL(this, (String)m_smugAlbum.get("id"), image, "image");
			// The image is embedded in a small black HTML page so the WebView's built-in zoom
			// controls work on it.
			w.loadDataWithBaseURL("file://", "<html><body bgcolor=\"#000000\"><img border=\"0\" src=\""+s+"\"/></body></html>", "text/html", "utf-8", null);
			f.addView(w);
			m_zoomLevel = 1;
			
			final LinearLayout zoomControls = new LinearLayout(this);
			zoomControls.setOrientation(LinearLayout.VERTICAL);
			zoomControls.setId(999991);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.BOTTOM);
			zoomControls.setLayoutParams(lp);
			f.addView(zoomControls);
			Button back = new Button(this);
			back.setText(R.string.menu_exitzoom);
			zoomControls.addView(back);
			LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			back.setLayoutParams(backParams);
			back.setOnClickListener(new View.OnClickListener()
			{
				// Exit makes the page's own view visible again (found by an id equal to the
				// selected position), then removes and destroys the WebView and removes the
				// control strip. If the WebView is already detached, the activity finishes
				// instead.
				@Override
				public void onClick(View v)
				{
					ViewGroup parent = (ViewGroup)w.getParent();
					if (parent != null && m_gallery != null)
					{
						parent.findViewById(m_gallery.getSelectedItemPosition()).setVisibility(View.VISIBLE);
						parent.removeView(w);
						w.destroy();
						View controls = parent.findViewById(999991);
						parent.removeView(controls);
					}
					else
						finish();
				}
			});
		}
	}
	
	
	public SmugMug getSmugMug()
	{
		return m_smugMug;
	}
	
	public SmugAlbum getSmugAlbum()
	{
		return m_smugAlbum;
	}
	
	public GalleryWidget getGallery()
	{
		return m_gallery;
	}
	
	/**
	 * Dismisses and clears the current progress dialog. A failed dismiss is only printed, so
	 * m_progressDialog is always null afterwards.
	 */
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}
	
	/**
	 * Keeps slideshow and filter state across a configuration change. A pending m_lastConfig gets
	 * the current filters. Otherwise a config object is created only when a rating filter is
	 * active, so a tag filter alone is not retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_lastConfig != null)
		{
			m_lastConfig.m_ratingFilter = m_ratingFilter;
			m_lastConfig.m_tagFilter = m_tagFilter;
			return m_lastConfig;
		}
		else if (m_ratingFilter != 0)
		{
			m_lastConfig = new LastConfiguration();
			m_lastConfig.m_ratingFilter = m_ratingFilter;
			m_lastConfig.m_tagFilter = m_tagFilter;
			return m_lastConfig;
		}
		else
			return super.onRetainCustomNonConfigurationInstance();	
	}
	
	/**
	 * Runs only when the Constants device flags select this device family. Paints the window black
	 * and sets the frame's margin on the side taken by the device's system bar. In landscape the
	 * right margin grows with width: up to 1024 px gives 0, up to 1280 px gives 38, and wider
	 * gives 48. Portrait sets the bottom margin the same way, except API 10 always gets 5.
	 */
	private void checkAmazonMargins()
	{
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) 
	    {
			getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
			
		    FrameLayout f = (FrameLayout)findViewById(R.id.framelayout);
		    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)f.getLayoutParams();
		    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dis);  
			
			if (dis.widthPixels > dis.heightPixels) // landscape
			{
				if (dis.widthPixels <= 1024)
					params.rightMargin = 0;
				else if (dis.widthPixels <= 1280)
					params.rightMargin = 38;
				else
					params.rightMargin = 48;	
				params.bottomMargin = 0;
			}
			else
			{
		        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
		        	params.bottomMargin = 5;
		        else if (dis.widthPixels <= 1024)
					params.bottomMargin = 29;  
		        else if (dis.widthPixels <= 1280)
					params.bottomMargin = 38;  
		        else
		        	params.bottomMargin = 48;
		        
		        params.rightMargin = 0;
			}
			f.setLayoutParams(params);			
	    }
	}
	
	/**
	 * Re-setting the same adapter rebuilds the pages for the new screen size. The selection is
	 * saved first and restored after, because resetting the adapter moves the pager.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		checkAmazonMargins();
		
		int selection = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setSelection(selection);
	}
	
	/**
	 * A running slideshow is recorded as slideshow plus paused so onResume can restart it. The
	 * slideshow is then stopped silently. The current position and an "onPause" marker are written
	 * into the intent for onResume and for the reload.
	 */
	@Override
	protected void onPause() 
	{
		if (m_slideshow != null)
		{
			m_lastConfig = new LastConfiguration();
			m_lastConfig.m_slideshow=true;
			m_lastConfig.m_paused=true;
		}
		else
			m_lastConfig = null;
		
		stopSlideshow(true);
		
		int position = m_gallery.getSelectedItemPosition();
		if (position >= 0)
			getIntent().putExtra("selection", position);
		// Tells onResume that settings may have changed while away.
		getIntent().putExtra("onPause", true);
		
		// Stops background image fetching and the adapter's pending loads while the activity is
		// not visible.
		Prefetcher.restart(this, "image");
		if (m_gallery.getAdapter() != null)
			m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();
		
		View f = m_gallery.getSelectedView();
		if (f != null)
		{
			// The id 844 marks a page's video view; a playing video is paused rather than left
			// running in the background.
			View v = f.findViewById(844);
			if (v != null && v instanceof VideoView)
			{
				VideoView videoView = (VideoView)v;
				if (videoView.isPlaying())
					videoView.pause();
			}
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
		unregisterForContextMenu(m_gallery);
		super.onPause();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	/**
	 * Three outcomes. A slideshow paused by onPause is restarted, either from the album file or by
	 * reloading the single album. A normal gallery returning from pause is reloaded when the
	 * hidden-photo or rotate preference changed or a slideshow was pending. Otherwise nothing is
	 * reloaded.
	 */
	@Override
	protected void onResume() 
	{
		if (m_gallery != null)
			registerForContextMenu(m_gallery);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean isHidden = prefs.getBoolean("honorHiddenPhotos", true);
		boolean isRotate = prefs.getBoolean("autoRotate", true);
		// m_lastConfig is only set to paused in onPause, so this branch runs only after a pause
		// during a slideshow.
		if (m_gallery != null && m_lastConfig != null && m_lastConfig.m_slideshow == true && m_lastConfig.m_paused == true)
		{
			if (isMultiSlideshow())
			{
				m_slideshowAlbums = readSlideshowAlbums(this);
				startSlideshow(true);
			}
			else
			{
				int selection = m_gallery.getSelectedItemPosition();
				new StartGalleryAsyncTask(this, selection, false, false).execute();
			}
		}
		else if (!isMultiSlideshow() && m_gallery != null && getIntent().getBooleanExtra("onPause", false) &&
				(m_isHidden != isHidden || m_isRotate != isRotate || (m_lastConfig != null && m_lastConfig.m_slideshow == true)))
		{
			m_isHidden = isHidden;
			m_isRotate = isRotate;
			int selection = m_gallery.getSelectedItemPosition();
			new StartGalleryAsyncTask(this, selection, false, false).execute();
		}
        super.onResume();
        
		if (prefs.getBoolean("maxBrightness", false))
			SDKHelper.maxBrightness(this);
        
	}
	
	/**
	 * Destroys an open zoom WebView (id 999990) along with the page's child views. Then
	 * disconnects the scanner and unregisters the slideshow stop receiver if one was registered.
	 */
	@Override
	protected void onDestroy() 
	{
		FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
		if (f != null)
		{
			WebView w = (WebView)f.findViewById(999990);
			if (w != null)
			{
				f.removeAllViews();
				w.destroy();
			}
		}
		if (m_scanner != null)
		{
			m_scanner.disconnect();
			m_scanner = null;
		}
        if (mStopSlideshowReceiver != null) 
        {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // unregister slideshow stop message
            broadcastManager.unregisterReceiver(mStopSlideshowReceiver); 
        }	
		unregisterForContextMenu(m_gallery);
		
		super.onDestroy();
	}
	
	/**
	 * Key handling order matters. Center or play first presses a visible play button on the page.
	 * Media keys and button A go next to the page's video view. Any media key that reaches no
	 * video, except A, is still consumed. Unconsumed center or A stops a slideshow, and B closes
	 * the activity.
	 */
	@SuppressLint("WrongViewCast")
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
		{
	    	// Center or play first presses a visible play button on the selected page, if any.
	    	View selected = m_gallery.getSelectedView();
	    	ImageButton button = selected == null ? null : (ImageButton)selected.findViewById(R.id.button);
	    	if (button != null && button.getVisibility() == View.VISIBLE)
	    	{
	    		button.performClick();
	    		return true;
	    	}
		}
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
				keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
				keyCode == KeyEvent.KEYCODE_BUTTON_A)
		{
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = f.findViewById(844);
				if (v != null && v instanceof VideoView)
				{
					v.onKeyDown(keyCode, event);
					ret = true;
				}
			}
			if (!ret && keyCode != KeyEvent.KEYCODE_BUTTON_A)
				ret = true;
		}
		if (!ret)
		{
			if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A))
	    	{
	    		stopSlideshow(false);
	    		ret = true;
	    	}
	    	else if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
	    	{
	    		finish();
	    		ret = true;
	    	}
	    	else
	    		ret = super.onKeyDown(keyCode, event);
	    }
		return ret;
	}    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.imagecontextmenu, menu);
		prepareContextMenu(menu);
	}

	/**
	 * Sets context-menu item visibility for the selected image. Read-only mode hides wallpaper,
	 * delete and move. Otherwise wallpaper shows only where SDKHelper supports it and the device
	 * is not Android TV. Delete and move end up hidden whatever the earlier branches chose. TV
	 * devices also lose save and send.
	 */
	public void prepareContextMenu(Menu menu) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		MenuItem wallpaper = menu.findItem(R.id.wallpaper);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem move = menu.findItem(R.id.move);
		if (prefs.getBoolean("readonly", false) == true)
		{
			wallpaper.setVisible(false);
			delete.setVisible(false);
			move.setVisible(false);
		}
		else
			wallpaper.setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));
		
		delete.setVisible(false);
		move.setVisible(false);
		
		if (SDKHelper.isTV(this))
		{
			MenuItem item = menu.findItem(R.id.save);
			item.setVisible(false);
			item = menu.findItem(R.id.send);
			item.setVisible(false);
		}

		if (SmugAlbumOperations.isOtherAlbum(m_smugAlbum))
		{
			MenuItem item = menu.findItem(R.id.delete);
			item.setVisible(false);
			item = menu.findItem(R.id.move);
			item.setVisible(false);
		}
		else if (m_smugAlbum.isContact() || m_smugAlbum.isSearch())
		{
			MenuItem item = menu.findItem(R.id.delete);
			item.setVisible(false);
			item = menu.findItem(R.id.move);
			item.setVisible(false);
		}
	}

	/**
	 * Handles context and popup menu actions on the selected image. Move and delete set
	 * RESULT_REFRESH so the caller reloads its listing. Details, send, save and wallpaper keep the
	 * dialog they return in m_progressDialog so stopProgress can dismiss it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		switch (item.getItemId()) 
		{
			case R.id.move:
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
		            List<SmugImage> images = new ArrayList<SmugImage>(1);
		            images.add(image);
					ImageContextMenu.move(this, m_smugMug, m_smugAlbum, images);
					setResult(Constants.RESULT_REFRESH);
				}
				break;

			case R.id.delete:
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					ImageContextMenu.delete(this, m_smugMug, m_smugAlbum, (String)image.get("id"));
					setResult(Constants.RESULT_REFRESH);
				}
				break;
			case R.id.details:
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();	
        			m_progressDialog = ImageContextMenu.showImageInfo(this, m_smugMug, m_smugAlbum, image);
				}
				break;
			// Opens the photo owner's stream. The user id is the text between "/user/" and
			// "/albumid/" in the image's User URL; for ".../user/abc/albumid/7" it is "abc"
			// (index1+6 skips "/user/"). If either marker is missing, nothing opens.
			case R.id.viewstream:
				{
					Intent intent = new Intent();
					intent.setClass(this, SelectAlbumActivity.class);

					SmugAlbum album = new SmugAlbum();
					album.put("contact", true);
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
					album.put("name", image.get("username"));
					
					String url = (String)image.get("User");
					int index1 = url.indexOf("/user/");
					int index2 = url.indexOf("/albumid/", index1);
					if (index1 != -1 && index2 != -1)
					{
						album.put("id", url.substring(index1+6, index2));
						intent.putExtra("contactAlbum", album);
			            startActivity(intent);
					}
				}
				break;
	        case R.id.wallpaper:
	        	onSetWallpaper();
				break;
	        case R.id.save:
				onSave();
				break;				
	        case R.id.send:
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();
        			m_progressDialog = ImageContextMenu.sendImage(this, m_smugMug, m_smugAlbum, image);
				}
				break;				

			default:
				ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	/**
	 * Request code 1 is the storage permission asked by onSave, and 2 is the wallpaper permission
	 * asked by onSetWallpaper. A grant re-enters the matching action; a denial or cancelled
	 * request (empty results) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        @NonNull String permissions[], @NonNull int[] grantResults) 
	{
	    switch (requestCode) 
	    {
            case 1: 
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
            	onSavePermission();
            }
            break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	onSetWallpaperPermission();
                }
                break;
            default:
                break;
	    }
	}
	
    /**
     * Sets the wallpaper at once when SET_WALLPAPER is granted. Otherwise it asks with request
     * code 2, and onRequestPermissionsResult continues.
     */
    public void onSetWallpaper()
    {
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED)
        {
        	onSetWallpaperPermission();
        }
        else
        {
        	ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SET_WALLPAPER},
                    2);
        }
    	
    }
    public void onSetWallpaperPermission()
    {
        SmugImage image = (SmugImage)m_gallery.getSelectedItem();

		m_progressDialog = WallpaperManager.setWallpaper(this, m_smugMug, m_smugAlbum, image);
    }
    
	/**
	 * Same pattern for saving: WRITE_EXTERNAL_STORAGE with request code 1.
	 */
	public void onSave()
	{
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
        		onSavePermission();
        }
        else
        {
        	ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
	}
	
    public void onSavePermission()
    {
        SmugImage image = (SmugImage)m_gallery.getSelectedItem();
        m_progressDialog = ImageContextMenu.saveImage(this, m_smugMug, m_smugAlbum, image);
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		MenuInflater inflater = getMenuInflater();
		
		try
		{
		    inflater.inflate(com.bravazo.shutterfolio.R.menu.gallerymenu_noncast, menu);
		}
		catch (Throwable t)
		{
			SmugMug.log("error creating cast containing menu", t);
			inflater.inflate(com.bravazo.shutterfolio.R.menu.gallerymenu_noncast, menu);
		}
		
		// On TV every item goes into the overflow menu, none on the action bar.
		if (SDKHelper.isTV(this))
		{
			for (int i=0;i<menu.size();i++)
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);    	
		}
		return true;	
	}	
	 
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) 
	{
		if (SDKHelper.isTV(this))
		{
			MenuItem filter = menu.findItem(R.id.filter);
			filter.setVisible(false);			
		}
		prepareCastButton(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = true;
	    switch (item.getItemId()) 
		{
	        case android.R.id.home:
	        	finish();
	        	break;
	        case R.id.filter:
	        	showRatingFilter();
	        	break;
			// Drops the selected image's cached file and its entry in m_smugMug.m_bitmaps, keyed
			// by the file path, so the reload fetches it again. Any error here is printed and the
			// refresh still runs.
			case R.id.refresh:
			{
				try
				{
					SmugImage image = (SmugImage)m_gallery.getSelectedItem();	
					String key = image.getURLForType(this, (String)m_smugAlbum.get("URL"), "image");
					String newUrl = m_smugMug.getImageFileURL(this, (String)m_smugAlbum.get("id"), image, key);
					Uri uri = Uri.parse(newUrl);
					String path = uri.getPath();
					if (path != null)
					{
						File file = new File(path);
						file.delete();
					}
					m_smugMug.m_bitmaps.remove(path);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				refresh();
				break;
			}
			case R.id.settings:
			{
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra("account", m_smugMug.getAccount());
                // Settings return with request code 202, handled in onActivityResult.
                startActivityForResult(i, 202);
	        	break;
			}
			case R.id.slideshow:
				startSlideshow(false);
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
	    return ret;
	}
	
	/**
	 * Toggles the overlay and always stops a running slideshow first. ALWAYS_OFF forces the hidden
	 * state. When there is no selected image the overlay stays off.
	 */
	public void onSingleTapUp()
	{
		stopSlideshow(false);

		m_overlayDisplayed = !m_overlayDisplayed;
		
		if (getOverlayPreference() == ALWAYS_OFF)
			m_overlayDisplayed = false;
		
		if (m_overlayDisplayed)
		{
			if (m_timer != null)
			{
				m_timer.cancel();
				m_timer = null;
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Shows the photo-menu tip once, then clears showOverlayHint.
			if (prefs.getBoolean("showOverlayHint", false) == true)
			{
				if (!SDKHelper.isTV(this))
					Toast.makeText(this, R.string.tip_photomenu, Constants.DURATION_ERROR).show();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("showOverlayHint", false);
				SDKHelper.commit(edit);
			}				
			View v = findViewById(R.id.gallerylayout);
			SDKHelper.lightsOn(this, v);
			
			SmugImage image = (SmugImage)m_gallery.getSelectedItem();
			if (image == null) // no images
				m_overlayDisplayed = false;
			else
			{
				String format = (String)image.get("Format");
				if (!"MP4".equals(format))
				{
					m_zoomButton.setVisibility(View.VISIBLE);
					m_menuButton.setVisibility(View.VISIBLE);
				}
				
				m_leftButton.setVisibility(View.VISIBLE);
				m_rightButton.setVisibility(View.VISIBLE);
				m_ratingsBar.setRating(getRating((String)image.get("id")));
				m_ratingsBar.setVisibility(View.VISIBLE);
				m_caption.setVisibility(View.VISIBLE);
				m_count.setVisibility(View.VISIBLE);
				// Tablets push the count and rating bar below the action bar and show a header
				// strip of bar height behind it. The margin is the bar height plus 12 dp; at 240
				// dpi with a 72 px bar that is 72 + 18 = 90 px. If the bar height is unknown (<=
				// 0), 66 dp and 58 dp are used, 99 and 87 px at 240 dpi. densityDpi is read by
				// reflection, and any failure skips this layout step.
				if (SDKHelper.isTablet())
				{
					WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
					DisplayMetrics dis = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(dis);
					try
					{
						Field f = dis.getClass().getField("densityDpi");
						int dpi = (Integer)f.get(dis);
					    ViewGroup.MarginLayoutParams params;
					    int barheight = SDKHelper.getActionBarHeight(this);
					    int margin = barheight + (int)(12*(dpi/160f));
					    if (barheight <= 0)
					    {
					    	margin = (int)(66*(dpi/160f));
					    	barheight = (int)(58*(dpi/160f));
					    }
						params = (ViewGroup.MarginLayoutParams)m_count.getLayoutParams();	
						params.topMargin = margin;
						params = (ViewGroup.MarginLayoutParams)m_ratingsBar.getLayoutParams();	
						params.topMargin = margin;
						m_header.setVisibility(View.VISIBLE);
						m_header.setText(" ");
						m_header.setMinHeight(barheight);
						m_header.setMaxHeight(barheight);
						m_header.setBackgroundResource(R.drawable.header);
					}
					catch (Throwable t)
					{
						
					}
				}
				loadCaption(image);
				showVideoController();

				if (getOverlayPreference() == AUTO_HIDE)
				{
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		}
		else
		{
			if (getOverlayPreference() == AUTO_HIDE && m_timer != null)
			{
				m_timer.cancel();
				m_timer = null;
			}

			View v = findViewById(R.id.gallerylayout);
			SDKHelper.lightsOut(this, v);
			m_leftButton.setVisibility(View.GONE);
			m_rightButton.setVisibility(View.GONE);
			m_zoomButton.setVisibility(View.GONE);
			m_menuButton.setVisibility(View.GONE);
			m_ratingsBar.setVisibility(View.GONE);
			m_caption.setVisibility(View.GONE);
			m_count.setVisibility(View.GONE);
			m_header.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides all overlay controls and dims the system bars. Timer threads run it, so the view work
	 * is posted to the UI thread, while m_timer is cleared on the calling thread. Calling run()
	 * directly on the UI thread, as startSlideshow does, hides at once.
	 */
	public class HideOverlayTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_overlayDisplayed = false;
					
					View v = findViewById(R.id.gallerylayout);
					SDKHelper.lightsOut(GalleryActivity.this, v);
					m_leftButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
					m_ratingsBar.setVisibility(View.GONE);
					m_caption.setVisibility(View.GONE);
					m_count.setVisibility(View.GONE);
					m_header.setVisibility(View.GONE);
				}
			});	
			m_timer = null;
		}
	}
	
	/**
	 * Returns true, and stores the new list as the slideshow album file, when the arrays differ in
	 * length or in the id at any position; [a,b] against [a,c] is a change. Same ids in the same
	 * order, or any exception, return false and store nothing.
	 */
	public boolean CompareSlideshowAlbums(SmugAlbum[] oldAlbums, SmugAlbum[] newAlbums)
	{
		try
		{
			boolean refresh = false;
			if (oldAlbums.length == newAlbums.length)
			{
				for (int i=0;i<oldAlbums.length;i++)
				{
					SmugAlbum oldAlbum = oldAlbums[i];
					SmugAlbum newAlbum = newAlbums[i];
					if (!oldAlbum.get("id").equals(newAlbum.get("id")))
					{
						refresh = true;
						break;
					}
				}
			}
			else
				refresh = true;	
			if (refresh)
			{
				storeSlideshowAlbums(this, newAlbums);				
				return true;
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("", t);
		}
		return false;	
	}
	
	public TextView getCaptionView() 
	{
		return m_caption;
	}

	/**
	 * Starts a slideshow from the current page. resume=true skips the start toast. The screen is
	 * kept on. A multi-album slideshow builds its pages from m_slideshowAlbums. A single album may
	 * shuffle a copy of its image list, then re-set the adapter so the pager shows the new order.
	 */
	public void startSlideshow(boolean resume)
	{
		if (!resume)
			Constants.showError(this, R.string.startingslideshow, Constants.DURATION_ERROR);
		
		new HideOverlayTimerTask().run(); // turn off toolbar when starting slideshow
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_gallery.setKeepScreenOn(true);
		
		if (isMultiSlideshow())
			m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums));
		else
		{
			boolean random = prefs.getBoolean("slideshowRandom", false);
			if (random && m_gallery.getAdapter() != null)
			{
				List<SmugImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SmugImage> newimages = new ArrayList<SmugImage>(images.size());
				newimages.addAll(images);
				Collections.shuffle(newimages);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(newimages);	
				m_gallery.setAdapter(m_gallery.getAdapter());
			}
		}
		
		// Switches to the slideshow transition and scales page scroll time to that effect's
		// duration; stopSlideshow restores the swipe transition and a factor of 1.0.
		AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSlideshowTransition(this);
		m_gallery.setTransitionEffect(effect);
		m_gallery.getAdapter().notifyDataSetChanged();
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(effect));
		
		m_slideshow = new ProgressSlideShow();
		
		View v = null;
		View selectedView = m_gallery.getSelectedView();
		if (selectedView != null)
			v = selectedView.findViewById(R.id.button);
		// When the page has a play button and slideshowVideos is on, the video is played and
		// videoCompleted advances later. Otherwise the first step fires after slideshowInterval
		// seconds; the default "3" gives 3000 ms.
		if (v != null && prefs.getBoolean("slideshowVideos", false))
			v.performClick();
		else
		{
			int seconds = (Integer.valueOf(prefs.getString("slideshowInterval", "3")) * 1000);
			new Timer().schedule(m_slideshow, seconds);
		}		
	}
	
	/**
	 * Called with an image that has finished loading. Only the currently selected image (same
	 * object) counts. It is cast if a cast session is active. While a slideshow runs and nothing
	 * is being cast, the pending step is replaced so the interval counts from this load. A playing
	 * video defers the step to videoCompleted, and a stopped one is started by its play button
	 * instead.
	 */
	public void downloadForSlideShow(SmugImage image)
	{
		if (m_gallery != null && image == m_gallery.getSelectedItem())
		{
			castImage();
			if (m_slideshow != null && !isCasting())
			{
				m_slideshow.cancel();
				View f = m_gallery.getSelectedView();
				if (f != null)
				{
					View v = f.findViewById(844);
					if (v != null && v instanceof VideoView)
					{
						if (((VideoView)v).isPlaying())
							return;
						else
						{
							View button = f.findViewById(R.id.button);
							if (button != null)
							{
								button.performClick();
								return;
							}
						}
					}
				}
				m_slideshow = new ProgressSlideShow();
				int seconds = (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")) * 1000);
				new Timer().schedule(m_slideshow, seconds);
			}
		}
	}
	
	/**
	 * Advances right after a video ends, but only in a slideshow with slideshowVideos on. Calling
	 * run() directly skips the interval wait.
	 */
	public void videoCompleted()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (m_slideshow != null && prefs.getBoolean("slideshowVideos", false))
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}
	
	/**
	 * pausing=true stops silently and keeps the "multiSlideshow" extra, so onResume can rebuild
	 * the multi-album slideshow. An explicit stop shows a toast and removes that extra, so
	 * isMultiSlideshow turns false. TV devices keep the screen on after stopping.
	 */
	public void stopSlideshow(boolean pausing)
	{
		if (m_slideshow != null)
		{
			if (!pausing)
			{
				Constants.showError(this, R.string.stoppingslideshow, Constants.DURATION_ERROR);
				Intent intent = getIntent();
				if (intent != null) // just in case...
					intent.removeExtra("multiSlideshow");
			}
			m_slideshow.cancel();
			m_slideshow = null;
			
			if (!SDKHelper.isTV(this))
			{
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        m_gallery.setKeepScreenOn(false);
			}

	    	AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(this);
	    	m_gallery.setTransitionEffect(effect);
			m_gallery.getAdapter().notifyDataSetChanged();
			m_gallery.setScrollDurationFactor(this, 1.0);
		}
	}
	
	public void stopCurrentVideo()
	{
	}
	
	public void showVideoController()
	{
	}
	
	/**
	 * Returns 0 for unrated ids and when no ratings were loaded.
	 */
	public int getRating(String id)
	{
		if (m_ratings != null)
		{
			Integer rating = m_ratings.get(id);
			if (rating != null)
				return rating;
		}
		return 0;
	}

	/**
	 * A rating of 0 or less deletes the entry, so the map only ever holds ratings of 1 to 4 from
	 * the bar.
	 */
	public void setRating(String id, int rating)
	{
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();
		if (rating <= 0)
			m_ratings.remove(id);
		else
			m_ratings.put(id, rating);
	}
	
	/**
	 * Rewrites the whole rating map to the same per-album file onCreate reads. Write errors are
	 * logged; a FileNotFoundException is dropped silently.
	 */
	public void saveRatings()
	{
		try
		{
			FileOutputStream out = SDKHelper.openFileOutput(this, "ALBUM_R_"+m_smugAlbum.get("id"), Context.MODE_PRIVATE);	
			RatingFile.write(out, m_ratings);

		}
		catch (FileNotFoundException e)
		{
			// ignored
		}
		catch (Throwable t)
		{
			SmugMug.log("Error writing rating file 'ALBUM_R_"+m_smugAlbum.get("id")+"'", t);
		}
	}
	
	public void showRatingFilter()
	{
		showDialog(R.id.filter);
	}

	/**
	 * Builds the rating filter dialog. List position 0 clears the filter. Other positions map to 5
	 * minus the position, so position 1 keeps 4 stars and up and position 4 keeps 1 star and up.
	 * Choosing reloads the gallery through filterRating.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id)
		{
			case R.id.filter:
				{
    		        dialog = new MaterialDialog.Builder(this)
    		                .title(R.string.menu_filter)
    		                .customView(R.layout.ratingfilter, false)
    		                .build();
    		        
    		        ListView lv = (ListView)dialog.findViewById(R.id.filter);
    				lv.setAdapter(new RatingListAdapter(this));
    				final Dialog finalDialog = dialog;
    				
    				lv.setOnItemClickListener(new ListView.OnItemClickListener()
    				{
    					@Override
    					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    					{
    						if (position == 0)
    							filterRating(0);
    						else
    	    					filterRating(5-position);
    						finalDialog.dismiss();
    					}
    				});
			}
			break;				
		}		
		return dialog;
	}
	
	/**
	 * Stores the new tag filter and reloads at the current position.
	 */
	public void setTagFilter(String tagFilter)
	{
		m_tagFilter = tagFilter;
    	int selection = m_gallery.getSelectedItemPosition();
    	new StartGalleryAsyncTask(this, selection, false, false).execute();
	}
	
	public String getTagFilter()
	{
		return m_tagFilter;
	}

	/**
	 * Reloads the gallery at the current position; the load applies the new minimum rating.
	 */
	public void filterRating(int level)
	{
		m_ratingFilter = level;
		int selection = m_gallery.getSelectedItemPosition();
	    new StartGalleryAsyncTask(this, selection, false, false).execute();
	}
	
	public int getRatingFilter()
	{
		return m_ratingFilter;
	}
	
	/**
	 * Shows the image caption as plain text: HTML is parsed and only its text kept. The text is
	 * shrunk to fit four times the caption's width, or the gallery width when the caption has not
	 * been laid out yet (width 0). Also sets the title to a 1-based counter: position 0 of 10
	 * images reads "1 of 10". Returns whether a non-blank caption was set.
	 */
	public boolean loadCaption(SmugImage image)
	{
		boolean setCaption = false;
		if (image != null && m_gallery != null && m_gallery.getAdapter() != null)
		{
			String caption = (String)image.get("Caption");
			if (caption != null && !caption.trim().equals(""))
			{
				Spanned marked_up = Html.fromHtml(caption);
				m_caption.setText(marked_up.toString());

				int width = m_caption.getWidth()*4;
				if (width == 0)
					width = m_gallery.getWidth();
				SDKHelper.shrinkTextToFit(width, m_caption, 18, 12);
				setCaption = true;
			}
			else
				m_caption.setText("");
			m_count.setVisibility(View.GONE);
			getSupportActionBar().setTitle((m_gallery.getSelectedItemPosition()+1 ) + " of " + m_gallery.getAdapter().getCount());
		}
		return setCaption;
	}
	
    /**
     * After settings (202), logging is rechecked and the swipe transition reloaded. A new account
     * passes RESULT_NEWACCOUNT up and closes this screen. A successful 204 result reloads the
     * gallery and returns without calling super.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (requestCode == 202)
        {
        	SelectAlbumActivity.checkLogging(this);
        	
    		if (m_gallery != null && m_gallery.getAdapter() != null)
    		{
    	    	m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));
    			m_gallery.getAdapter().notifyDataSetChanged();
    		}
    		if (resultCode == Constants.RESULT_NEWACCOUNT)
        	{
        		setResult(Constants.RESULT_NEWACCOUNT);
        		finish();
        	}
        }
    	else if (requestCode == 204 && resultCode == Activity.RESULT_OK)
    	{
    		refresh();
    		return;
    	}
        
        super.onActivityResult(requestCode, resultCode, data);
    }
   
	/**
	 * Shows a refresh progress dialog and reloads with the refresh flag set, keeping the current
	 * position.
	 */
	@Override
	public void refresh()
	{
		String refreshing = getResources().getString(R.string.menu_refresh);
		String refresh = getResources().getString(R.string.message_refreshing);
		m_progressDialog = MyProgressDialog.show(this, refreshing, refresh, true, false);	
		int selection = m_gallery.getSelectedItemPosition();
    	new StartGalleryAsyncTask(this, selection, true, false).execute();
	}  

	/**
	 * Adds a saved file to the media store. Any earlier scan connection is disconnected first. The
	 * scan starts once the service connects, and the connection closes itself when the scan
	 * completes. The MIME type is always image/jpeg.
	 */
	@Override
	public void scan(final String filename)
	{
		if (m_scanner != null)
		{
			m_scanner.disconnect();
		}
		m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() 
		{
			@Override
			public void onMediaScannerConnected()
			{
				if (m_scanner != null)
					m_scanner.scanFile(filename, "image/jpeg");
			}
			
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				if (m_scanner != null)
				{
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
		});
		m_scanner.connect();
	}
	
	/**
	 * True only while the intent carries multiSlideshow=true; stopSlideshow(false) removes that
	 * extra.
	 */
	public boolean isMultiSlideshow()
	{
		Intent intent = getIntent();
		return (intent != null) ? intent.getBooleanExtra("multiSlideshow", false) : false;	
	}
    
	/**
	 * Writes the album array as a gzip-compressed Java-serialized object to the private file
	 * "SlideshowAlbums", replacing any earlier list. A null array writes nothing. Errors are
	 * logged only.
	 */
	public static void storeSlideshowAlbums(Context context, SmugAlbum[] albums)
	{
		if (albums != null)
		{
			try 
			{ 
				final FileOutputStream output = SDKHelper.openFileOutput(context, "SlideshowAlbums", Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(output));
				out.writeObject(albums);
				out.close();		
				SmugMug.log("Stored "+albums.length+" albums");
			}
			catch (Throwable t)
			{
				SmugMug.log("Exception saving albums", t);
			}
		}
	}
	
	/**
	 * Reads the list written by storeSlideshowAlbums and copies it element by element into a
	 * SmugAlbum array. A missing file or any read error returns null.
	 */
	public static SmugAlbum[] readSlideshowAlbums(Context context)
	{
		SmugAlbum albums[] = null;
		
		try
		{
			final FileInputStream input = SDKHelper.openFileInput(context, "SlideshowAlbums");
			final BufferedInputStream binput = new BufferedInputStream(new GZIPInputStream(input), 8192);
			ObjectInputStream in = new ObjectInputStream(binput);
			Object objects[] = (Object[])in.readObject();
			in.close();
			binput.close();
			input.close();
			if (objects != null)
				SmugMug.log("Read "+objects.length+" albums");
			else
				SmugMug.log("Read albums deserialize is null");
			SmugAlbum result[] = new SmugAlbum[objects.length];
			for (int i=0;i<objects.length;i++)
				result[i] = (SmugAlbum)objects[i];
			albums = result;
		}
		catch (FileNotFoundException e)
		{
			// no file is ok
		}
		catch (Throwable t)
		{
			SmugMug.log("Exception reading albums", t);
		}
		return albums;
	}
	
	public boolean isSlideshow()
	{
		return m_slideshow != null;
	}
	
	/**
	 * When a cast session starts, the selected image is cast unless it is already the active cast
	 * image.
	 */
	@Override
	public void castStarted()
	{
		SmugImage image = (SmugImage)m_gallery.getSelectedItem();

		boolean castVideo = false;
		if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(image)))
		{
			View f = m_gallery.getSelectedView();
			if (f != null)
			{
				View v = null;
				if (v != null && v instanceof VideoView)
				{
				}
			}
			if (!castVideo)
				castImage();
		}
	}
	
	
	
	/**
	 * Casts the selected image with the current album only while casting is active and an image is
	 * selected.
	 */
	public void castImage()
	{		
		if (isCasting())
		{
			SmugImage image = (SmugImage)m_gallery.getSelectedItem();
			if (image != null)		
				castImage(m_smugAlbum, image);
		}
	}
	
	/**
	 * Restores the selected page to its image state after cast video stops: hides the label and
	 * progress held in the page's ViewHolder, and shows the play button and image view. With a
	 * previousSelection, the image is cast only when the view with that id shows a loaded bitmap;
	 * -1 casts at once.
	 */
	@Override
	public void castVideoStopped(int previousSelection)
	{
		if (getGallery() != null)
		{
			FrameLayout f = (FrameLayout)getGallery().getSelectedView();
			if (f != null)
			{
				// The page frame's tag is its image view, and that view's tag is its ViewHolder.
				TextView labelText = ((ViewHolder)((View)f.getTag()).getTag()).m_textView;
				if (labelText != null)
					labelText.setVisibility(View.GONE);					

				View progress = ((ViewHolder)((View)f.getTag()).getTag()).m_progress;
				if (progress != null)
					progress.setVisibility(View.GONE);		
				
				View controls = null;
				if (controls != null && controls.getVisibility() == View.VISIBLE)
				{
					controls.setVisibility(View.GONE);
					f.removeView(controls);
					if (controls.getTag() instanceof MediaController)
					{
						MediaController mediaController = (MediaController)controls.getTag();
						mediaController.hide();
					}
				}
				View button = f.findViewById(R.id.button);
				if (button != null)
					button.setVisibility(View.VISIBLE);
				
				ImageView imageView = (ImageView)f.getTag();
				imageView.setVisibility(View.VISIBLE);
				
				if (previousSelection != -1)
				{
					ImageView previousImageView = (ImageView)getGallery().findViewById(previousSelection);
					if (previousImageView != null && previousImageView.getVisibility() == View.VISIBLE && previousImageView.getDrawable() instanceof BitmapDrawable && 
							((BitmapDrawable)previousImageView.getDrawable()).getBitmap() != null)
					{
						castImage();
					}
				}
				else
					castImage();
			}
		}
	}
	
	/**
	 * Restarts the slideshow interval once the cast device has loaded the image, so each image
	 * gets a full interval on screen.
	 */
	@Override
	public void castImageLoaded()
	{
		if (m_slideshow != null)
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			int seconds = (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")) * 1000);
			new Timer().schedule(m_slideshow, seconds);
		}
	}
	
	/**
	 * Package-private hook giving the current pager position for casting.
	 */
	int getCastSelection()
	{
		return getGallery().getSelectedItemPosition();
	}
	
	/**
	 * Plain holder passed between onPause, onResume, onCreate and
	 * onRetainCustomNonConfigurationInstance. m_paused separates a slideshow stopped by onPause
	 * from one that is only pending a start.
	 */
	public class LastConfiguration
	{
		public boolean m_slideshow = false;
		public int m_ratingFilter = 0;
		public String m_tagFilter = "";
		public boolean m_paused = false;
	}
	
	/**
	 * One slideshow step. Timer threads run it, so the work is posted to the UI thread. The step
	 * returns without moving when the current page is not ready: its label is gone and its image
	 * view is missing, hidden or empty. Returning schedules no next step; one is scheduled only
	 * when downloadForSlideShow, castImageLoaded, videoCompleted or startSlideshow creates a new
	 * task.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						try
						{
							// The image cache is emptied on each step to keep memory low during
							// long slideshows.
							m_smugMug.getImageCache().clear();
							Runtime.getRuntime().gc();
						}
						catch (Throwable t)
						{
							SmugMug.log("", t);
						}
						if (m_gallery == null)
							return;
						FrameLayout f = (FrameLayout)m_gallery.getSelectedView();
						if (f != null)
						{
							View v = (View)f.getTag();
							if (((ViewHolder)((ZoomImageView)m_gallery.getSelectedView().getTag()).getTag()).m_textView.getVisibility() == View.GONE && (v == null || v.getVisibility() != View.VISIBLE || ((ImageView)v).getDrawable() == null))
								return;
						}
						else
							return;
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

						// Advances with wrap-around to 0. On the wrap a multi-album slideshow
						// rebuilds its adapter from m_slideshowAlbums so edits to the stored list
						// take effect. m_smugAlbum follows the album of the new page so ratings,
						// captions and refresh keys use the right album. The move is smooth except
						// when jumping back to 0.
						int selection = m_gallery.getSelectedItemPosition();
						if (selection < m_gallery.getCount()-1)
							selection++;
						else
						{
							selection = 0;
							if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
								m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums));
						}
						if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
							m_smugAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(selection);
						
						m_gallery.setSelection(selection, (selection != 0));
						
						// A video page plays when slideshowVideos is on. An image page whose
						// bitmap is already loaded calls downloadForSlideShow at once, which
						// schedules the next step.
						View v = m_gallery.getSelectedView().findViewById(R.id.button);
						if (v != null && prefs.getBoolean("slideshowVideos", false))
							v.performClick();
						else
						{
							if (((ZoomImageView)m_gallery.getSelectedView().getTag()).getDrawable() != null)
								downloadForSlideShow((SmugImage)m_gallery.getSelectedItem());
						}
						
						boolean captions = prefs.getBoolean("slideshowCaptions", false);
						if (captions == true)
						{
							m_caption.setVisibility(View.VISIBLE);
							SmugImage image = (SmugImage)m_gallery.getSelectedItem();
							loadCaption(image);
						}
						else
							m_caption.setVisibility(View.GONE);
						
						// Periodic reloading runs only on Wi-Fi. The default "90000000" equals the
						// threshold and so turns it off. A 5-minute setting (300000) becomes 15
						// minutes (900000 ms) for multi-album slideshows. The last time is stored
						// per album as "lastRefreshed" plus the album id and is written before the
						// reload starts, so an error does not retry on every step.
						if (SDKHelper.isWIFI(GalleryActivity.this))
						{
							long refreshMS = Long.valueOf(prefs.getString("slideshowRefresh", "90000000"));
							if (refreshMS < 90000000)
							{
								if (refreshMS == 300000 && isMultiSlideshow())
									refreshMS = (15*60*1000);
								long lastRefreshed = prefs.getLong("lastRefreshed"+m_smugAlbum.get("id").toString(), 0);
								long now = System.currentTimeMillis();
								if (now - lastRefreshed > refreshMS)
								{
									SharedPreferences.Editor edit = prefs.edit();
									edit.putLong("lastRefreshed"+m_smugAlbum.get("id").toString(), now);
									SDKHelper.commit(edit);
									try
									{
										if (isMultiSlideshow())
										{
											// Multi-album refresh runs on a plain background
											// thread. It compares cached and fresh album lists,
											// refetches this album's images and compares the count
											// with the stored "a_" plus id value. Only on a change
											// is the album list re-read and the adapter rebuilt on
											// the UI thread.
											final SmugAlbum refreshAlbum = m_smugAlbum;
											new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														SmugAlbum[] oldalbums = m_smugMug.getAlbums(GalleryActivity.this, 0, false);
														SmugAlbum[] newalbums = m_smugMug.getAlbums(GalleryActivity.this, 0, true);
														boolean refresh = CompareSlideshowAlbums(oldalbums, newalbums);
														List<SmugImage> images = m_smugMug.getImages(GalleryActivity.this, refreshAlbum, 0, true, (String)refreshAlbum.get("URL"));
														Integer cnt = prefs.getInt("a_"+refreshAlbum.get("id"), -1);
														int size = images.size();
														if (refresh == true || (cnt != null && cnt != size))
														{
															refreshAlbum.put("ImageCount", size);
															runOnUiThread(new Runnable()
															{
																@Override
																public void run()
																{
																	try
																	{
																		if (m_gallery != null)
																		{
																			m_slideshowAlbums = readSlideshowAlbums(GalleryActivity.this);
																			m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums));
																			m_gallery.getAdapter().notifyDataSetChanged();
																			SmugMug.log("Alex - refreshed slideshow adapter with new album");
																		}
																	}
																	catch (Throwable t)
																	{
																		SmugMug.log("", t);
																	}
																}
															});
														}
													}
													catch (Throwable t)
													{
														SmugMug.log("", t);
													}
												}
											}).start();
										}
										else
										{
											// A single album reloads through StartGalleryAsyncTask
											// at the current position with the refresh flag and an
											// extra flag set to true.
											int currentSelection = m_gallery.getSelectedItemPosition();
											new StartGalleryAsyncTask(GalleryActivity.this, currentSelection, true, false, true).execute();
										}
									}
									catch (Throwable t)
									{
										SmugMug.log("", t);
									}
								}
							}
						}
					}
					catch (Throwable t)
					{
						SmugMug.log("", t);
					}
				}
			});

		}
	}

}
