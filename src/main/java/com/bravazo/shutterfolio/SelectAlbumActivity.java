/*
 * Shows the albums or categories of the first stored account in a grid, with a text filter,
 * pull-to-refresh, an options menu and a long-press menu, and opens the screens that browse, edit,
 * play or save an album. onCreate reads the account file and either starts the login screen or
 * calls populateList. populateList builds the adapter straight from albums passed in the launching
 * intent, or shows a progress dialog and starts GetAlbumsAsyncTask. Most choices live in default
 * SharedPreferences, and onResume and onActivityResult compare them again and reload the list when
 * they change. The activity is started again for nested categories, which carry their albums in an
 * "album" extra and a "subcategories" flag.
 */
package com.bravazo.shutterfolio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.adapters.CategoriesListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;
import com.bravazo.shutterfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.shutterfolio.tasks.SaveAlbumAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectAlbumActivity extends
		CastActivity implements IProgress, IRefresh,
		AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Pull-to-refresh container. Its spinner is stopped in stopProgress, and also right after
	 * albums passed in the intent are shown.
	 */
	private SwipeRefreshLayout	mSwipeLayout;
	/**
	 * Accounts read from the account file. Null means none could be read, which sends onCreate to
	 * the login screen. populateList uses only the first entry.
	 */
	private List<Account>	m_accounts = null;
	/**
	 * Built from the first account in populateList, or after login returns. It stays null until
	 * then.
	 */
	private SmugMug			m_smugMug = null;
	/**
	 * The current modal progress dialog, or null. stopProgress dismisses and clears it. The
	 * login-result path skips its refresh while this is set.
	 */
	private MaterialDialog				m_progressDialog = null;
	/**
	 * Adapter position of the album last long-pressed. onCreateContextMenu sets it, and every
	 * context action reads it, including a save that may only run after a permission prompt.
	 */
	private int				m_position = 0;
	/**
	 * Cached copy of the "categories" preference. onResume compares it with the stored value to
	 * notice a change made on another screen.
	 */
	private boolean			m_categories = false;
	/**
	 * Set to true when albums from the intent are shown in album mode rather than subcategory
	 * mode. getAlbums returns them only then.
	 */
	private boolean			m_albumLaunch = false;
	/**
	 * Albums copied from the intent extra, possibly re-sorted by name. startSlideshow also uses
	 * them as a fallback source.
	 */
	private SmugAlbum[]		m_albums = null;
	/**
	 * Cached "honorHidden" preference. onResume compares it with the stored value and reloads when
	 * it differs.
	 */
	private boolean			m_isHidden = true;
	private boolean			m_nagged = false;
	/**
	 * Filter box. Its text is passed to AlbumListAdapter.filter after each edit.
	 */
	private EditText		m_searchField = null;
	/**
	 * Album passed in as "contactAlbum". It sets the title, the loading text and the empty-list
	 * message, and it hides the new-album menu item.
	 */
	private SmugAlbum       m_contactAlbum = null;
	
	@Override
	public void
	onStart()  {
        super.onStart();
	}
	
	@Override
	 public void
	onStop() {
		super.onStop();
	}
    
    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Debug flags are set before anything below writes to the log.
        SelectAlbumActivity.checkLogging(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Intent intent = getIntent();
		// A contact album names the screen after its "name" value; without a name the default
		// title stays.
		m_contactAlbum = (SmugAlbum)intent.getSerializableExtra("contactAlbum");
		if (m_contactAlbum != null) {
			String name = (String)m_contactAlbum.get("name");
			if (name != null)
				setTitle(name);
		}
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);

        configView();

		mSwipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
        
		// Stores the time the screen was opened under "lastUsed".
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastUsed", System.currentTimeMillis());
		SDKHelper.commit(editor);


        // The filter header is visible only while "albumFilter" is on; it defaults to on.
        if (!prefs.getBoolean("albumFilter", true)) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.header).setVisibility(View.VISIBLE);
        }

        // Any failure reading the account file leaves m_accounts null. The check further down then
        // starts the login flow instead of loading albums.
        if (!Constants.DEBUG_NEWACCOUNT) {
            try {
                FileInputStream fi = SDKHelper.openFileInput(this, AccountFile.FILENAME);
                m_accounts = AccountFile.read(fi);
            } catch (FileNotFoundException e) {
                SmugMug.log("Account file " + AccountFile.FILENAME + " was not found.");
            } catch (Throwable t) {
				SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
            }
        }
        // Copies the old "honorHidden" value into "honorHiddenPhotos" when only the old key
        // exists. Once the new key is written, this block cannot run again.
        if (prefs.contains("honorHidden") && !prefs.contains("honorHiddenPhotos")) {
            boolean on = prefs.getBoolean("honorHidden", true);
            editor = prefs.edit();
            editor.putBoolean("honorHiddenPhotos", on);
            SDKHelper.commit(editor);
        }
        m_isHidden = prefs.getBoolean("honorHidden", true);
        m_categories = prefs.getBoolean("categories", false);
        // Taps open an album or category through onItemClick. Long presses build the menu in
        // onCreateContextMenu.
        AbsListView lv = (AbsListView)findViewById(R.id.grid);
        lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(lv, getResources().getColor(R.color.accent));
		
		registerForContextMenu(lv);
		
		
		m_searchField = (EditText)findViewById(R.id.searchField);
		m_searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void
			afterTextChanged(Editable edit) {
				// Only afterTextChanged does any work. The other two callbacks are required by
				// TextWatcher.
				String matchText = edit.toString();
				
				// Until the first load sets an adapter, there is nothing to filter, so typing is
				// ignored.
				if (SelectAlbumActivity.this.getListAdapter() != null)
					((AlbumListAdapter)SelectAlbumActivity.this.getListAdapter()).filter(matchText);
			}

			@Override
			public void
			beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void
			onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		ImageButton clear = (ImageButton)findViewById(R.id.clearsearch);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void
			onClick(View v) {
				// Clearing does nothing before an adapter exists. Otherwise it empties the box and
				// filters with "", which resets the filter.
				if (SelectAlbumActivity.this.getListAdapter() != null) {
					m_searchField.setText("");
					((AlbumListAdapter)SelectAlbumActivity.this.getListAdapter()).filter("");
				}
			}
		});
		clear.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void
			onFocusChange(View v, boolean hasFocus) {
	            // Hides the soft keyboard whenever the clear button gains or loses focus.
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm != null) {
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }				
			}
		});

		if (!SDKHelper.isTV(this))
			clear.setBackgroundDrawable(null);
		// Keeps the keyboard closed when the screen opens, even though the search field can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // With no accounts the login screen opens; its result arrives in onActivityResult with
        // request code 201.
        if (m_accounts == null) {
            startNewAccount();
        }
        else {
            // A "forceRefresh" extra calls populateList(true) directly. This skips the intro,
            // usage-count and low-space checks that populateList() runs first.
            if (intent != null && intent.getBooleanExtra("forceRefresh", false)) {
                populateList(true);
            }
            else
                populateList();
        }
        // When "slideshowStart" is on, the slideshow begins as soon as the screen is created,
        // using whichever album source startSlideshow finds at that moment.
        if (prefs.getBoolean("slideshowStart", false)) {
            startSlideshow();
        }
    }

	public SmugAlbum
	getContactAlbum() {
		return m_contactAlbum;
	}

	/**
	 * Sizes the grid in one of two modes chosen by "albumThumbnails": fixed-width thumbnail
	 * columns computed from the display metrics, or auto-fit list columns. onCreate,
	 * onConfigurationChanged, the first-run defaults, the grid toggle and returns from child
	 * screens all call it.
	 */
	public void
	configView() {
		SDKHelper.enableOverflowMenu(this);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dis = new DisplayMetrics();  

		wm.getDefaultDisplay().getMetrics(dis);  

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		findViewById(R.id.grid).setVisibility(View.VISIBLE);
    	// Thumbnail mode first picks a target tile size ts, in pixels, from width, density, tablet
    	// status and orientation. It then fits a whole number of columns to the width.
    	if (prefs.getBoolean("albumThumbnails", false)) {
    		int width = dis.widthPixels;
    		GridView lv = (GridView)findViewById(R.id.grid);
			lv.setVisibility(View.VISIBLE);
    		
			// The default tile is 320. Screens at most 720 px wide get half the width minus 6, so
			// 720 gives 354.
			int ts = 320;
			if (width <= 720)
				ts = width/2 - 6;
			
			// Above 360 dpi the tile is 400, and phones in portrait get half the width minus 20.
			// For example, 1080 px gives 520. Large lower-density tablets use 210.
			if (dis.densityDpi > 360) {
				ts = 400;
				if (!SDKHelper.isTablet(this) && dis.widthPixels < dis.heightPixels)
					ts = dis.widthPixels/2 - 20;
			}
			else if (SDKHelper.isTablet(this) && (dis.widthPixels >= 1180 || dis.heightPixels >= 1180))
				ts = 210;
			
    		// override marks a tile size that was forced to reach a set column count. Such a size
    		// skips the maxWidth shrink further down.
    		boolean override = false;
			// Phones get at most five columns. For example, ts 200 on a 1200 px screen gives 6
			// columns, so ts becomes 240.
			if (!SDKHelper.isTablet(this) && ts > 0 && dis.widthPixels / ts > 5) {
				ts = (int)(dis.widthPixels / 5);
				override = true;
			}
			else if (SDKHelper.isTablet(this) && ts > 0) {
				// Tablets in landscape are held to five or six columns, and in portrait to 3 to
				// 4.4. For example, landscape width 1280 with ts 210 gives 6, which is neither
				// above six nor below five, so 210 stays.
				if (dis.widthPixels > dis.heightPixels) {
					if (dis.widthPixels / ts > 6) {
						ts = (int)(dis.widthPixels / 6);
						override = true;
					}
					else if (dis.widthPixels / ts < 5) {
						ts = (int)(dis.widthPixels / 5);
						override = true;
					}
				}
				else {
					if ((float)dis.widthPixels / ts > 4.4f) {
						ts = (int)(dis.widthPixels / 4.4);
						override = true;
					}
					else if (dis.widthPixels / ts < 3) {
						ts = (int)(dis.widthPixels / 3);
						override = true;
					}
				}
			}

			// add columns until the leftover width is less than one column, then spread it over the columns
			int colWidth = ts+3;
			// Continuing the 1080 px example with ts 520: colWidth 523, num 2, spacing 6, r = 1080
			// % 1046 = 34. That is below 523, so no column is added. r/2 = 17 gives a column width
			// of 537.
			int num = (int)(width / colWidth);
			int spacing = 3;
			if (num > 1)
				spacing = 3 * num;
			// r is the width left after num tiles plus their spacing. The loop keeps adding a
			// column while r still holds a whole column.
			int r = (int)(width%((ts * num)+spacing));
			while (r >= colWidth) {
				num++;
				r = (int)(width%((ts * num)+spacing));
			}
			
			// The leftover pixels are split evenly and added to each column. Any remainder from
			// the integer division is dropped.
			r /= num;
			colWidth = ts+r;
			
			// maxWidth caps a column, and deflate is the smaller tile tried when the cap is
			// passed. Phones in portrait above 360 dpi allow a column as wide as the screen.
			int maxWidth = 400;
			int deflate = 280;
			if (dis.densityDpi > 360) {
				maxWidth = 600;
				deflate = 300;
				if (!SDKHelper.isTablet(this) && dis.widthPixels < dis.heightPixels)
					maxWidth = dis.widthPixels;
			}
			
			// The same fitting runs again with deflate as the tile size. The result is kept only
			// if it gives narrower columns than the first pass; otherwise the old width and count
			// return.
			if (colWidth > maxWidth && !override) {
				int oldWidth = colWidth;
				int oldNum = num;

				colWidth = deflate+3;
				num = (int)(width / colWidth);
				spacing = 3;
				if (num > 1)
					spacing = 3 * num;
				r = (int)(width%((deflate * num)+spacing));
				while (r >= colWidth) {
					num++;
					r = (int)(width%((deflate * num)+spacing));
				}
				
				r /= num;
				colWidth = deflate+r;
				if (colWidth >= oldWidth) {
					colWidth = oldWidth;
					num = oldNum;
				}				
			}

			// NO_STRETCH keeps exactly the computed width. m_columnWidth publishes the same value
			// through getColumnWidth.
			lv.setHorizontalSpacing(3);
			lv.setVerticalSpacing(3);
			lv.setColumnWidth(colWidth);
			m_columnWidth = colWidth;
			lv.setNumColumns(num);
			
			SmugMug.log("GridView: colWidth: " + colWidth + " columns: " + num);

			lv.setStretchMode(GridView.NO_STRETCH);
			lv.setFastScrollEnabled(false);
			SDKHelper.setFastScrollThumbColor(lv, getResources().getColor(R.color.accent));
    	}
    	else {
    		GridView lv = (GridView)findViewById(R.id.grid);
    		try {
    			// List mode asks for 300 dp columns, converted to pixels by densityDpi/160. For
    			// example, 480 dpi gives 300 × 3 = 900 px. AUTO_FIT and STRETCH_COLUMN_WIDTH then
    			// widen as many columns as fit to fill the row.
    			int bc = (int)(300*(dis.densityDpi/160f));

    			lv.setColumnWidth(bc);
    		}
    		catch (Throwable t) {
    			// If setting that width throws, a fixed width is used instead: 600 px when either
    			// side reaches 2200, 500 px when either reaches 1760, and 400 px otherwise.
    			if (dis.widthPixels < 2200 && dis.heightPixels < 2200) {
    				if (dis.widthPixels < 1760 && dis.heightPixels < 1760) {
    					if (dis.widthPixels < 1550 && dis.heightPixels < 1550) {
    						if (dis.widthPixels < 1180 && dis.heightPixels < 1180)
    							lv.setColumnWidth(400);
    						else
    							lv.setColumnWidth(400);
    					}
    					else
    						lv.setColumnWidth(400);
    				}
    				else
    					lv.setColumnWidth(500);
    			}
    			else
    				lv.setColumnWidth(600);
    		}

    		lv.setNumColumns(GridView.AUTO_FIT);
    		lv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    	}
	}

	/**
	 * Column width from the last thumbnail layout. It is -1 until thumbnail mode has run once.
	 */
	int m_columnWidth = -1;
	
	public int
	getColumnWidth() {
		return m_columnWidth;
	}
	
	@Override
	public void
	onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the column layout from the new display metrics.
		configView();
	}

	/**
	 * Returns the grid view, which holds either albums or categories. getListAdapter and
	 * setListAdapter go through it.
	 */
	public AbsListView
	getListView() {
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dis = new DisplayMetrics();  

		wm.getDefaultDisplay().getMetrics(dis);  

		return (AbsListView)((findViewById(R.id.grid)));
 	}
	
	public ListAdapter
	getListAdapter() {
		return getListView().getAdapter();
	}

	public void
	setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
    /**
     * Opens the login screen with request code 201. On success onActivityResult rereads the
     * accounts; otherwise this screen finishes.
     */
    public void startNewAccount() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, 201);
    }

    /**
     * Called from every populateList() call. It shows a welcome dialog and writes default settings
     * on the first run, counts uses, warns about low storage, and at set use counts asks whether
     * the user likes the app.
     */
    public void displayIntroDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "introDialog" is true only until this block first runs, because the block itself writes
        // false.
        if (prefs.getBoolean("introDialog", true)) {
            findViewById(R.id.header).setVisibility(View.GONE);
            String message = "ShutterFolio automatically downloads photos for offline viewing when your device charges and is on wifi. You can change this in the settings.\n\nBe sure to visit the settings to customize the app to your liking. There is a lot here :)";
            // The welcome text depends on the platform flags: one for the build constant, another
            // for Android TV.
            if (Constants.AMAZON_TV)
                message = "If the app extends beyond the edges of your TV, calibrate your display within the your Amazon Fire TV Settings under Display & Sounds -> Display.";
            else if (SDKHelper.isAndroidTV(this))
                message = getString(R.string.welcome_text_androidtv);

            new MaterialDialog.Builder(this)
                    .title(R.string.welcome)
                    .content(message)
                    .positiveText(R.string.dialog_ok)
                    .show();

            // First-run defaults. Thumbnails are forced on and configView runs again, so the grid
            // switches to thumbnail layout at once. "synchronize" is turned off on TV and on
            // builds with the AMAZON flag.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("introDialog", false);
            edit.putBoolean("swipe", true);
            edit.putBoolean("honorHidden", false);
            edit.putBoolean("honorHiddenPhotos", false);
            edit.putBoolean("wifi", true);
            edit.putBoolean("albumFilter", true);
            edit.putBoolean("showThumbnailHint", true);
            edit.putBoolean("showImageHint", true);
            edit.putBoolean("showOverlayHint", true);
            edit.putBoolean("nookStart", true);
            edit.putBoolean("nookStart2", true);
            edit.putBoolean("supportsExtraLargeThumbnails", true);
            edit.putBoolean("allowScrollMultiple", false);
            edit.putBoolean("newMounts", true);
            edit.putBoolean("newTransitions", true);
            edit.putString("swipeAnimation", "stack");
            edit.putBoolean("instantuploadWIFI", true);
            edit.putBoolean("english", true);
            edit.putString("slideshowInterval", "5");
            edit.putBoolean("exploreContacts", false);
            edit.putBoolean("pauseVideos", false);
            edit.putInt("overlay", 1);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dis = new DisplayMetrics();

            wm.getDefaultDisplay().getMetrics(dis);

            edit.putBoolean("albumThumbnails", true);
            if (SDKHelper.isTV(this))
                edit.putBoolean("synchronize", false);
            if (Constants.AMAZON)
                edit.putBoolean("synchronize", false);
            edit.putBoolean("targetSDK23", true);

            // Matches the "honorHidden" value just written, so the next onResume sees no change
            // and does not reload.
            m_isHidden = false;
            SDKHelper.commit(edit);
            configView();
        }
        // The running count of calls drives the question near the end of this method.
        int usecount = prefs.getInt("usecount", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("usecount", usecount);
        SDKHelper.commit(editor);
        // The low-storage check runs until the user picks "don't show" in its dialog. Any error
        // while measuring is only logged.
        if (prefs.getBoolean("checkFree", true)) {
            final String location = SDKHelper.getDataDirectoryProperty(this);
            File directories = new File(location + SDKHelper.getStorageLocation(this));
            if (directories.exists()) {
                try {
                    final StatFs stat = new StatFs(directories.getPath());
                    // Casting the block size to long before multiplying keeps the product from
                    // overflowing int on large volumes.
                    long avail = (long) stat.getBlockSize()
                            * stat.getAvailableBlocks();
                    if (avail < Constants.RESERVE_FREE_SPACE) {
                        new MaterialDialog.Builder(this)
                            .title(R.string.lowspace)
                            .content(R.string.lowspace_text)
                            .positiveText(R.string.dialog_ok)
                            .negativeText(R.string.dialog_dontshow)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // "Don't show" writes checkFree=false, which turns this check
                                    // off for good.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("checkFree", false);
                                    SDKHelper.commit(editor);
                                }
                            })
                            .cancelable(false)
                            .show();
                    }
                } catch (Throwable t) {
                    SmugMug.log("", t);
                }
            }
        }
        // Asks once the count passes 50 without "askedReview", or passes 200 without
        // "newAskedReview". Both flags are set before showing, so once shown neither condition can
        // hold again.
        final boolean asked = prefs.getBoolean("askedReview", false);
        final boolean newasked = prefs.getBoolean("newAskedReview", false);
        if ((usecount > 50 && !asked) || (!newasked && usecount > 200)) {
            editor.putBoolean("askedReview", true);
            editor.putBoolean("newAskedReview", true);
            SDKHelper.commit(editor);
            // "Yes" leads to a dialog that opens the store listing, and "No" to one that starts an
            // email to the feedback address. Cancel on either closes it.
            new MaterialDialog.Builder(this)
                .content("Do you love using ShutterFolio?")
                .positiveText(R.string.dialog_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        new MaterialDialog.Builder(SelectAlbumActivity.this)
                            .title("Please Review")
                            .content("I'm happy you're loving the app!  Please consider adding a quick review on Google Play.  It helps the app grow.")
                            .positiveText("Review")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    String url = "market://details?id=com.bravazo.shutterfolio";
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }
                            })
                            .negativeText(R.string.dialog_cancel)
                            .show();
                    }
                })
                .negativeText(R.string.dialog_no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        new MaterialDialog.Builder(SelectAlbumActivity.this)
                            .title("I'm Sorry")
                            .content("I'm sorry the app hasn't exceeded your expectations.  Please feel free to send me an email explaining what it could do that would make you love it.")
                            .positiveText("Send Email")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("plain/text");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ShutterFolio could be improved");
                                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                }
                            })
                            .negativeText(R.string.dialog_cancel)
                            .show();
                    }
                })
                .show();
        }
    }

    /**
     * The usual load path: the intro, usage and storage checks run first, then the load runs
     * without forcing a sync.
     */
    public void
    populateList() {
    	displayIntroDialog();
		populateList(false);
    }
    
    /**
     * Closes any open progress dialog first. Albums in the intent are shown directly:
     * subcategories through CategoriesListAdapter, plain albums through AlbumListAdapter, sorted
     * by name when "sortAZ" is on. Without that extra, a loading dialog opens and
     * GetAlbumsAsyncTask starts with forceSync passed through.
     */
    public void
    populateList(boolean forceSync) {
		stopProgress();
		if (m_accounts == null) {
			SmugMug.log("ERROR: m_accounts is null");
		}
		else {
			m_smugMug = SmugMug.getInstance(this, m_accounts.get(0));
	    	Intent intent = getIntent();
	    	// The extra is read back as Object[], so each element is cast into a new SmugAlbum
	    	// array.
	    	Object[] albums = (Object[])intent.getSerializableExtra("album");
	    	if (albums != null) {
				m_albums = new SmugAlbum[albums.length];
				for (int idx = 0; idx < albums.length; idx++) {
					m_albums[idx] = (SmugAlbum)albums[idx];
				}
	    		if (intent.getBooleanExtra("subcategories", false)) {
		            setListAdapter(new CategoriesListAdapter(this, m_smugMug, m_albums, false, true));
	    		}
	    		else {
	    			m_albumLaunch = true;
					boolean sortAZ = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sortAZ", false);
					if (sortAZ) {
						// Sorting uses SmugAlbum's natural order. toArray(m_albums) writes the
						// result back into the same array, since the array already has the right
						// length.
						List<SmugAlbum> toSort = new ArrayList<>(Arrays.asList(m_albums));
						Collections.sort(toSort);

						m_albums = toSort.toArray(m_albums);
					}
		            setListAdapter(new AlbumListAdapter(this, m_smugMug, m_albums));
					// Rebuilds the options menu so onPrepareOptionsMenu can see the new adapter
					// type and sort setting.
					SDKHelper.invalidateOptionsMenu(this);
	    		}
	    		// no progress is shown for albums handed in, so the pull-to-refresh spinner stops here
	    		mSwipeLayout.setRefreshing(false);
	    	}
	    	else {
		        String lt = getResources().getString(R.string.loadingtitle);
		        String l = getResources().getString(R.string.loading);
				// When browsing a contact, the loading text names that user.
				if (m_contactAlbum != null) {
					String name = (String)m_contactAlbum.get("name");
					if (name != null) {
						l = "Loading albums by " + name + "...";
					}
				}

		        m_progressDialog = MyProgressDialog.show(this, lt, l, true, false);
				new GetAlbumsAsyncTask(this, forceSync, false).execute();
	    	}
		}
    }
    
	/**
	 * Non-null only for album lists handed in by the intent, not for subcategories or loaded
	 * lists.
	 */
	public SmugAlbum[]
	getAlbums() {
		return m_albumLaunch?m_albums:null;
	}

	@Override
	public void
	stopProgress() {
		// Only acts while a dialog is set. Any exception from dismissing is printed and ignored,
		// and the field is cleared either way.
		if (m_progressDialog != null) {
			try {
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			} catch (Exception e) {e.printStackTrace();}
			m_progressDialog=null;
		}
	}

	@Override
	public void
	setProgress(MaterialDialog dialog) {
		// Lets other code install the dialog that stopProgress will later close.
		m_progressDialog = dialog;
	}
	
    /**
     * When the grid is empty, says why: a contact with no public albums, or an account with no
     * categories in categories mode. Otherwise no dialog appears.
     */
    public void checkDialog() {
		if (getListView().getCount() == 0) {
			if (m_contactAlbum != null) {
				new MaterialDialog.Builder(this)
					.title("No Public Albums")
					.content("The user does not have any public web albums.")
					.positiveText(R.string.dialog_ok)
					.show();
			}
			else if (m_categories) {
				new MaterialDialog.Builder(this)
				        .title("Categories")
						.content("Your account does not appear to have any categories. Please switch back to album view by pressing OK and selecting the menu.")
						.positiveText(R.string.dialog_ok)
						.show();
			}
		}
    }

	@Override
	public Object
	onRetainCustomNonConfigurationInstance() {
		// Hands the current search text to the retained instance across a configuration change.
		// Without a search field, the superclass value is returned.
		return (m_searchField != null)?m_searchField.getText().toString():super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void
	onPause() {
		// Closes any progress dialog before the screen pauses.
		stopProgress();
		super.onPause();
	}
	
	@Override
	protected void
	onResume() {
		// Picks up settings changed on other screens. A categories change triggers a full
		// populateList. An honorHidden change starts GetAlbumsAsyncTask with the same arguments
		// used by the sort items and lightRefresh.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean oldCategories = m_categories;
		boolean newCategories = prefs.getBoolean("categories", false);
		if (newCategories != oldCategories) {
			m_categories = newCategories;
			populateList();
		}
		boolean oldIsHidden = m_isHidden;
		boolean newIsHidden = prefs.getBoolean("honorHidden", true);
		if (newIsHidden != oldIsHidden) {
			m_isHidden = newIsHidden;
			new GetAlbumsAsyncTask(this, false, true).execute();
		}
        ((Application)getApplication()).refreshLocale();

		super.onResume();
	}

	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 201 is login, 202 covers child screens such as settings, albums, contacts
		// and nested category lists, and 204 is album creation.
		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {
		        try {
		    		FileInputStream fi = SDKHelper.openFileInput(this, AccountFile.FILENAME);
		        	m_accounts = AccountFile.read(fi);
		        	// The first stored account becomes the active one, as in populateList.
		        	m_smugMug = SmugMug.getInstance(this, m_accounts.get(0));
		        } catch (FileNotFoundException e) {
		            Log.w("shutterfolio", "Account file " + AccountFile.FILENAME + " was not found.");
		        } catch (Throwable t) {
					SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		        }
		        // Refreshes only when no load is already showing a dialog, so a second loading
		        // dialog is not stacked on the first.
		        if (m_progressDialog == null) {
					refresh();
				}
			}
			else {
				// Login was cancelled or failed, and with no account there is nothing to show, so
				// this screen closes.
				finish();
			}
		}
		else if (requestCode == 202) {
			// Any 202 return may follow a settings change, so the debug flags, grid layout and
			// header visibility are applied again.
			SelectAlbumActivity.checkLogging(this);
			configView();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("albumFilter", true)) {
                findViewById(R.id.header).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.header).setVisibility(View.VISIBLE);
            }

			// A new account added from a child screen: the account file is read again and the list
			// reloads with a forced sync.
			if (resultCode == Constants.RESULT_NEWACCOUNT) {
		        try {
		    		FileInputStream fi = SDKHelper.openFileInput(this, AccountFile.FILENAME);
		        	m_accounts = AccountFile.read(fi);
		        } catch (FileNotFoundException e) {
		            Log.w("shutterfolio", "Account file " + AccountFile.FILENAME + " was not found.");
		        } catch (Throwable t) {
					SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		        }
		        refresh();
			}
			else if (getListView() != null && getListView().getAdapter() != null) {
				Intent intent = getIntent();
				Object[] albums = (Object[])intent.getSerializableExtra("album");
				if (albums != null) {
					m_albums = new SmugAlbum[albums.length];
					for (int idx = 0; idx < albums.length; idx++) {
						m_albums[idx] = (SmugAlbum)albums[idx];
					}
					if (intent.getBooleanExtra("subcategories", false)) {
						setListAdapter(new CategoriesListAdapter(this, m_smugMug, m_albums, false, true));
						return;
					}
					else {
						m_albumLaunch = true;

						boolean sortAZ = prefs.getBoolean("sortAZ", false);
						if (sortAZ) {
							List<SmugAlbum> toSort = new ArrayList<>(Arrays.asList(m_albums));
							Collections.sort(toSort);

							m_albums = toSort.toArray(m_albums);
						}
						setListAdapter(new AlbumListAdapter(this, m_smugMug, m_albums));
						SDKHelper.invalidateOptionsMenu(this);
						return;
					}
				}
				else 
					new GetAlbumsAsyncTask(this, false, true).execute();
			}
		}
		else if (requestCode == 204) {
			// A new album was created, so the list reloads with a forced sync.
			if (resultCode == Constants.RESULT_CREATED) {
				refresh();
			}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same rebuild as the 202 branch of onActivityResult. Hide and unhide use it so the change
     * shows without a forced sync.
     */
    public void
    lightRefresh() {
        if (getListView() != null && getListView().getAdapter() != null) {
            Intent intent = getIntent();
            Object[] albums = (Object[])intent.getSerializableExtra("album");
            if (albums != null) {
                m_albums = new SmugAlbum[albums.length];
                for (int idx = 0; idx < albums.length; idx++) {
                    m_albums[idx] = (SmugAlbum)albums[idx];
                }
                if (intent.getBooleanExtra("subcategories", false)) {
                    setListAdapter(new CategoriesListAdapter(this, m_smugMug, m_albums, false, true));

                }
                else {
                    m_albumLaunch = true;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);

                    boolean sortAZ = prefs.getBoolean("sortAZ", false);
                    if (sortAZ) {
						List<SmugAlbum> toSort = new ArrayList<>(Arrays.asList(m_albums));
						Collections.sort(toSort);

                        m_albums = toSort.toArray(m_albums);
                    }
                    setListAdapter(new AlbumListAdapter(SelectAlbumActivity.this, m_smugMug, m_albums));
                    SDKHelper.invalidateOptionsMenu(SelectAlbumActivity.this);
                }
            }
            else
                new GetAlbumsAsyncTask(this, false, true).execute();
        }
    }

	/**
	 * FORCE_DEBUG turns both debug flags on. Otherwise the "enableDebug" preference sets them,
	 * except when debug is already on and the preference is on, which leaves them unchanged.
	 * Turning it off also clears the collected log.
	 */
	public static void
	checkLogging(Context context) {
        if (Constants.FORCE_DEBUG) {
            Constants.DEBUG_EMAIL = true;
            Constants.DEBUG = true;
        }
        else {
            boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
            if (!Constants.DEBUG || !enabled) {
                if (!enabled)
                    SmugMug.m_logBuilder = new StringBuilder();
                Constants.DEBUG_EMAIL = enabled;
                Constants.DEBUG = enabled;
            }
        }
    }

    public void
    launchAlbum(SmugAlbum album) {
    	// The ids "CONTACTS" and "POSTS" open the contact list and the shared-sites screen. Every
    	// other album opens the thumbnail screen with the album attached. All three use request
    	// code 202.
    	if ("CONTACTS".equals(album.get("id"))) {
			Intent intent = new Intent();
			intent.setClass(this, ContactListActivity.class);
			intent.putExtra("account", m_smugMug.getAccount());
			startActivityForResult(intent, 202);
    	}
    	else if ("POSTS".equals(album.get("id"))) {
			Intent intent = new Intent();
			intent.setClass(this, SharedSitesActivity.class);
			intent.putExtra("account", m_smugMug.getAccount());
			startActivityForResult(intent, 202);
    	}
    	else {
			Intent intent = new Intent();
			intent.setClass(this, ThumbnailActivity.class);
			intent.putExtra("account", m_smugMug.getAccount());
			intent.putExtra("album", album);
			startActivityForResult(intent, 202);
    	}
    }
	
    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
    	// Both paths inflate the same non-cast menu layout.
    	MenuInflater inflater = getMenuInflater();
    	try {
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
    	}
		catch (Throwable t) {
			SmugMug.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
		}
		return true;    	
    }

    @Override
	public boolean
	onPrepareOptionsMenu(Menu menu) {
		// New-album is hidden when viewing a contact's albums and on TV.
		if (m_contactAlbum != null || SDKHelper.isTV(this)) {
			MenuItem item = menu.findItem(R.id.newalbum);
			item.setVisible(false);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		MenuItem item;
		// A categories list cannot be sorted. For albums, only the item that switches to the other
		// order is shown.
		if (getListAdapter() instanceof CategoriesListAdapter) {
			item = menu.findItem(R.id.sortAZ);
			item.setVisible(false);
			menu.findItem(R.id.sortDate).setVisible(false);
		}
		else {
			boolean sortAZ = prefs.getBoolean("sortAZ", false);
			item = menu.findItem(R.id.sortAZ);
			item.setVisible(!sortAZ);
			menu.findItem(R.id.sortDate).setVisible(sortAZ);
		}
		item = menu.findItem(R.id.hide);
		// The hide item's title follows "hideAlbums", which defaults to true.
		if (prefs.getBoolean("hideAlbums", true)) {
			item.setTitle(R.string.showhiddenalbums);
		}
		else {
			item.setTitle(R.string.hidehiddenalbums);
		}
		item = menu.findItem(R.id.sendLogs);
		// Send Logs is visible only while debug email is on. The grid toggle is always hidden
		// here.
		item.setVisible(Constants.DEBUG_EMAIL);
		menu.findItem(R.id.gridToggle).setVisible(false);

		prepareCastButton(menu);

        if (SDKHelper.isTV(this))
            menu.findItem(R.id.uploads).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
    
	public SmugMug getSmugMug() {
   		return m_smugMug;
    }

	@Override
	public boolean
	onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.accounts:
        	{
		    	Intent i = new Intent(this, com.bravazo.shutterfolio.AccountsActivity.class);
		    	startActivity(i);
        	}
        	return true;
		case R.id.gridToggle:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Flips between thumbnail and list layout, reconfigures the grid, then reloads.
				editor.putBoolean("albumThumbnails", !prefs.getBoolean("albumThumbnails", false));
				SDKHelper.commit(editor);
				configView();
				populateList(false);
			}
			return true;
		case R.id.hide:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Flips whether hidden albums are hidden, then reloads without forcing a sync.
				editor.putBoolean("hideAlbums", !prefs.getBoolean("hideAlbums", true));
				SDKHelper.commit(editor);
				populateList(false);
			}
			return true;
		case R.id.newalbum:
			{
		    	Intent i = new Intent(this, com.bravazo.shutterfolio.CreateAlbumActivity.class);
		    	i.putExtra("account", m_smugMug.getAccount());
		    	// Request code 204: a RESULT_CREATED result triggers a forced refresh.
		    	startActivityForResult(i, 204);
			}
			return true;
		case R.id.refresh:
			refresh();
			return true;
		case R.id.sendLogs:
			// Sends the collected log, then starts an empty buffer.
			Constants.sendEmail(this, SmugMug.m_logBuilder.toString());
			SmugMug.m_logBuilder = new StringBuilder();
			return true;
		case R.id.settings:
        	{
		    	Intent i = new Intent(this, com.bravazo.shutterfolio.SettingsActivity.class);
		    	i.putExtra("account", m_smugMug.getAccount());
		    	startActivityForResult(i, 202);			
        	}
        	return true;
		case R.id.slideshow:
			startSlideshow();
			return true;
		case R.id.sortAZ:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sortAZ", true);
				SDKHelper.commit(editor);
				// Reloads only when a list is already shown. Invalidating the menu swaps the
				// visible sort item.
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true).execute();
				SDKHelper.invalidateOptionsMenu(this);
			}
			return true;
		case R.id.sortDate:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sortAZ", false);
				SDKHelper.commit(editor);
				if (getListView() != null && getListView().getAdapter() != null)
					new GetAlbumsAsyncTask(this, false, true).execute();
				SDKHelper.invalidateOptionsMenu(this);
			}
			return true;
        case R.id.uploads:
            {
                Intent i = new Intent(this, UploaderActivity.class);
                startActivity(i);
            }
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Gathers albums from the album adapter first, then the intent albums, then
	 * m_smugMug.getAlbums. It drops those isOtherAlbum accepts, stores the rest through
	 * GalleryActivity.storeSlideshowAlbums, and opens the gallery. Any error is logged and the
	 * user stays on this screen.
	 */
	public void
	startSlideshow() {
		try {
			stopProgress();

			ListAdapter la = getListAdapter();
			SmugAlbum[] all;
            if (la instanceof AlbumListAdapter) {
                all = ((AlbumListAdapter) la).getAlbums();
            }
            else if (m_albums != null) {
				all = m_albums;
			}
            else {
                all = m_smugMug.getAlbums(this, 0, false);
            }

			List<SmugAlbum> basic = new ArrayList<>();
			for (SmugAlbum a : all) {
			    if (!SmugAlbumOperations.isOtherAlbum(a))
			        basic.add(a);
			}
			all = new SmugAlbum[basic.size()];
			basic.toArray(all);
			GalleryActivity.storeSlideshowAlbums(this, all);

			// A synthetic album with id "slideshow", plus the "multiSlideshow" flag, marks this
			// gallery launch as a multi-album slideshow.
			SmugAlbum album = new SmugAlbum();
			album.put("id", "slideshow");
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("account", getSmugMug().getAccount());
			intent.putExtra("album", album);
			intent.putExtra("selection", 0);
			intent.putExtra("multiSlideshow", true);
			startActivityForResult(intent, 202);
	        return;
		}
		catch (Throwable t) {
			SmugMug.log("", t);
		}

	}

    @Override
    public void
    onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu is built only for album lists. Category lists get no item actions.
		BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
		if (adapter instanceof AlbumListAdapter) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.albumcontextmenu, menu);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			MenuItem edit = menu.findItem(R.id.edit);
			MenuItem delete = menu.findItem(R.id.delete);
			MenuItem viewweb = menu.findItem(R.id.viewweb);
			MenuItem shareurl = menu.findItem(R.id.shareurl);
			MenuItem save = menu.findItem(R.id.save);
			save.setVisible(false);

			// In read-only mode, delete and edit are hidden.
			if (prefs.getBoolean("readonly", false)) {
				delete.setVisible(false);
				edit.setVisible(false);
			}
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			m_position = info.position;
			SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
			// Without an "album_link", the web-view and share-link items are hidden.
			if (album.get("album_link") == null) {
				viewweb.setVisible(false);
				shareurl.setVisible(false);
			}
			
			String id = (String)album.get("id");
			MenuItem hide = menu.findItem(R.id.hide);
			MenuItem unhide = menu.findItem(R.id.unhide);
			// Hidden state is stored per album as a boolean under "a" plus the album id. Only one
			// of hide or unhide is shown.
			boolean hidden = prefs.getBoolean("a" + id, false);
			hide.setVisible(!hidden);
			unhide.setVisible(hidden);

			// Albums isOtherAlbum accepts lose every action except those the menu does not list
			// here. Contact albums keep only web view and share. TV removes web, save and share.
			if (SmugAlbumOperations.isOtherAlbum(album)) {
				edit.setVisible(false);
				delete.setVisible(false);
				viewweb.setVisible(false);
				save.setVisible(false);
				shareurl.setVisible(false);
				
				hide.setVisible(false);
				unhide.setVisible(false);
			}

			if (album.isContact()) {
				edit.setVisible(false);
				delete.setVisible(false);
				save.setVisible(false);

				hide.setVisible(false);
				unhide.setVisible(false);
			}

			if (SDKHelper.isTV(this)) {
				viewweb.setVisible(false);
				save.setVisible(false);
				shareurl.setVisible(false);
			}
		}    	
    }

	@Override
	public boolean
	onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
        	{
        		// Each action acts on the album at m_position, recorded when the menu was built.
        		SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
        		ImageContextMenu.delete(this, m_smugMug, album, null);
        	}
        	return true;
        case R.id.edit:
        	{
                Intent i = new Intent();
                i.setClass(this, CreateAlbumActivity.class);
                i.putExtra("account", getSmugMug().getAccount());
                SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
                i.putExtra("album", album);
                startActivityForResult(i, 202);
        	}
        	return true;
        case R.id.hide:
			{
				SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String id = (String)album.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				// Marks the album hidden, then rebuilds the list through lightRefresh.
				editor.putBoolean("a" + id, true);
				SDKHelper.commit(editor);
                lightRefresh();
			}
			return true;
        case R.id.save:
        	{
				SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
				String title = (String)album.get("Title");
				// Slashes become spaces so the title is a single folder name: "Trips/Summer"
				// becomes "Trips Summer".
				title = title.replace("/", " ");

				final File download = new File(SDKHelper.getDownloadDirectory(this), title);
		 		new MaterialDialog.Builder(this)
					.title(R.string.menu_savelocally)
					.content("The album's original photos will be downloaded to " + download.getAbsolutePath() + "/.\n\nThis could take some time and use some battery.  Are you sure you want to do this?")
					.positiveText(R.string.dialog_yes)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// Confirming goes through onSave, which checks the storage permission
							// first.
							onSave();
						}
					})
					.negativeText(R.string.dialog_no)
					.show();
        	}
			return true;
        case R.id.shareurl:
        	{
				SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
				String send = getResources().getString(R.string.menu_send);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, (String)album.get("album_link"));
				startActivity(Intent.createChooser(sendIntent, send));
        	}
        	return true;
        case R.id.unhide:
			{
				SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String id = (String)album.get("id");
				SharedPreferences.Editor editor = prefs.edit();
				// Clears the hidden mark, then rebuilds the list.
				editor.putBoolean("a" + id, false);
				SDKHelper.commit(editor);
                lightRefresh();
            }
			return true;
        case R.id.viewweb:
        	{
				SmugAlbum album = (SmugAlbum)getListAdapter().getItem(m_position);
                String url = (String)album.get("album_link");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
        	}
        	return true;
		default:
            return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 from onSave is handled. A denial does nothing.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onSavePermission();
			}
		}
	}

	public void
	onSave() {
		// With write permission already granted the save starts at once. Otherwise the system
		// prompt opens and onRequestPermissionsResult continues.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			onSavePermission();
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	public void
	onSavePermission() {
		// Uses the album at m_position and the same title-to-folder rule as the confirm dialog.
		SmugAlbum album = (SmugAlbum) getListAdapter().getItem(m_position);
		String title = (String) album.get("Title");
		title = title.replace("/", " ");

		File download = new File(SDKHelper.getDownloadDirectory(this), title);

		String lt = getResources().getString(R.string.saving);
		String l = getResources().getString(R.string.savingtext);
		// The progress dialog is cancelable. Cancelling it calls cancel(true) on the save task,
		// which may interrupt its thread.
		m_progressDialog = MyProgressDialog.show(this, lt, l, true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getSmugMug(), (SmugAlbum) getListAdapter().getItem(m_position), download, m_progressDialog);
		task.execute();
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

    @Override
    public void
    onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Calls cleanup on the SmugMug instance before any navigation.
    	m_smugMug.cleanup();
		BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
		// A category with subcategories opens this screen again in subcategory mode. A category
		// without them opens it with that category's albums. Album taps go to launchAlbum.
		if (adapter instanceof CategoriesListAdapter) {
			SmugAlbum[] subalbums = ((CategoriesListAdapter)adapter).getSubCategoryAlbums(position);
			if (subalbums != null && subalbums.length > 0) {
				Intent i = new Intent();
				i.setClass(this, SelectAlbumActivity.class);
				i.putExtra("album", subalbums);
				i.putExtra("subcategories", true);
				startActivityForResult(i, 202);
			}
			else {
				Intent i = new Intent();
				i.setClass(this, SelectAlbumActivity.class);
				i.putExtra("album", ((CategoriesListAdapter)adapter).getAlbums(position));
				startActivityForResult(i, 202);
			}
		}
		else {
			SmugAlbum album = (SmugAlbum)adapter.getItem(position);
			launchAlbum(album);
		}
	}
	
	/**
	 * Flips categories mode and stores it under "categories". When reload is set, the list is
	 * rebuilt through populateList().
	 */
	public void
	toggleCategories(boolean reload) {
		m_categories = !m_categories;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("categories", m_categories);
		SDKHelper.commit(editor);
		if (reload) {
			populateList();
		}
	}
	
	public boolean
	isCategories() {
		return m_categories;
	}
	
	/**
	 * True when this screen was launched to show subcategories.
	 */
	public boolean
	isSubCategories() {
		Intent intent = getIntent();
    	return intent.getBooleanExtra("subcategories", false);
	}

	@Override
	public void
	refresh() {
		// Shows the refreshing message, then reloads with a forced sync, skipping the intro and
		// use-count checks.
		Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
		populateList(true);
	}

	@Override
	public void castStarted() {
		// Shows the cast logo once casting begins.
		castLogo();
	}
}
