/*
 * Provides a shared base for screens that list albums in a grid with pull-to-refresh. onCreate
 * lays out the view, builds the SmugMug helper from the "account" intent extra, wires item clicks
 * and the context menu, then loads the list: the first load shows the subclass's intro dialog,
 * then a progress dialog, and hands off to the subclass's launchAsyncLoad. The progress dialog is
 * held in m_progressDialog, which stopProgress dismisses along with the swipe spinner, both on
 * pause and before each new load. Tapping an item opens that album in ThumbnailActivity, and a
 * search request opens SearchActivity for the same account.
 */
package com.bravazo.shutterfolio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

import java.util.List;

public abstract class BaseGroupActivity extends AppCompatActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private SwipeRefreshLayout mSwipeLayout;

    public List<Account> m_accounts = null;
	public SmugMug m_smugMug = null;
    public MaterialDialog m_progressDialog = null;
	/**
	 * Gates getAlbums: while false, callers get null even when m_albums holds loaded albums.
	 */
	public boolean m_albumLaunch = false;
    public SmugAlbum[] m_albums = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Makes the grid visible; getListView and the adapter accessors all resolve that same
        // R.id.grid view.
        configView();

 		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

        Account account = (Account)getIntent().getSerializableExtra("account");
        // Must run before populateList below, because stopProgress, which populateList calls
        // first, logs through m_smugMug.
        m_smugMug = SmugMug.getInstance(this, account);

		findViewById(R.id.header).setVisibility(View.GONE);
 		getListView().setOnItemClickListener(this);
 		getListView().setFastScrollEnabled(false); 
 		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
    	// The grid is both the click target and the context-menu owner, so long presses reach this
    	// activity's context-menu callbacks.
    	registerForContextMenu(getListView());

        // The no-argument overload is used only here, so the intro dialog appears on the first
        // load, not on later refreshes.
        populateList();
    }
    
    public void configView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);

        findViewById(R.id.grid).setVisibility(View.VISIBLE);
    }

    public AbsListView getListView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);

        return (AbsListView) findViewById(R.id.grid);
    }

    public ListAdapter getListAdapter() {
        AbsListView absListView = getListView();
        return absListView.getAdapter();
    }

    public void setListAdapter(ListAdapter adapter) {
        AbsListView absListView = getListView();
        absListView.setAdapter (adapter);
    }

    public void populateList() {
        displayIntroDialog();
        populateList(false);
    }

    public abstract void displayIntroDialog();

    public void populateList(boolean refresh) {
        // Dismisses any earlier dialog before the field is overwritten, so an old dialog is not
        // left on screen without a reference.
        stopProgress ();
        String lt = getResources().getString(R.string.loadingtitle);
        String l = getResources().getString(R.string.loading);
        // Stored so stopProgress, or a replacement through setProgress, can later reach and
        // dismiss it.
        m_progressDialog = MyProgressDialog.show(this, lt, l, true, false);
        launchAsyncLoad(refresh);
    }

    public abstract void launchAsyncLoad(boolean refresh);

    public SmugAlbum[] getAlbums() {
        // Example: with albums loaded but m_albumLaunch false, this returns null.
        return m_albumLaunch ? m_albums : null;
    }
    
 	public void stopProgress () {
        m_smugMug.log("SelectAlbumActivity::stopProgress" + " " + m_progressDialog);
		// The swipe spinner is reset only when a dialog is held; a dismiss failure is printed and
		// the field is still cleared.
		if (m_progressDialog != null) {
 		    try { 
 		        mSwipeLayout.setRefreshing(false);
 		    	m_progressDialog.dismiss();
            } catch (Exception e) {
 		        e.printStackTrace();
            }
 		    m_progressDialog = null;
		}
 	}

	public void setProgress(MaterialDialog dialog) {
        m_smugMug.log("SelectAlbumActivity::set progressDialog" + " " + m_progressDialog);
		// Replaces the reference without dismissing whatever dialog was held before.
		m_progressDialog = dialog;
	}
	
	public void checkDialog() {
	}
	
	protected void onPause () {
		// Dismisses the dialog as the screen leaves the foreground; the load itself is not stopped
		// here.
		stopProgress ();
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

	public void launchAlbum(SmugAlbum album) {
	    Intent intent = new Intent();
		intent.setClass(this, ThumbnailActivity.class);
		intent.putExtra("account", m_smugMug.getAccount());
        intent.putExtra("album", album);
	    // The thumbnail screen gets the same account plus the chosen album; request code 202
	    // reaches onActivityResult, which only passes it to the superclass.
	    startActivityForResult(intent, 202);
	}

    public SmugMug getSmugMug() {
        return m_smugMug;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The grid's adapter must be a BaseAdapter whose items are SmugAlbum objects, or these
		// casts throw.
		BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
		SmugAlbum album = (SmugAlbum)adapter.getItem(position);
        launchAlbum(album);
	}

    public void refresh() {
		Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
        // Passes true straight to the loader, skipping the intro dialog that the first load shows.
        populateList(true);
    } 

    @Override
    public boolean onSearchRequested() {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("account", m_smugMug.getAccount());
        startActivity(i);

        // Returning true reports the search request as handled.
        return true;
    }
}
