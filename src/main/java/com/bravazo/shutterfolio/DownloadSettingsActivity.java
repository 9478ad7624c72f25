/*
 * Shows the account's albums as a checklist and lets the user toggle which are selected, one at a
 * time or all at once. onCreate takes the Account from the intent's "account" extra, gets the
 * SmugMug instance for it and loads the albums. A UserException shows an error and closes the
 * screen before any button or list is set up. The list uses an AlbumListAdapter, and
 * loadDeselections is called on it right after it is attached. Click and select-all handlers check
 * the adapter's type and fall back to CategoriesListAdapter, calling notifyDataSetChanged after
 * each change so the rows redraw.
 */
package com.bravazo.shutterfolio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.adapters.CategoriesListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

public class DownloadSettingsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener 
{
	@SuppressWarnings("unused")
	private SmugMug						m_smugMug				= null;
	private SmugAlbum[]					m_albums 				= null;
	@SuppressWarnings("unused")
	private boolean						m_galleries 			= true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.downloadsettings);
	    SDKHelper.homeUp(this);
	    
	    Account account = (Account)getIntent().getSerializableExtra("account");
	    m_smugMug = SmugMug.getInstance(this, account);

		try
		{
		    // Loading happens on the calling thread, before any view is wired.
		    m_albums = m_smugMug.getAlbums(this, 0, false);
		} 
		catch (UserException e) 
		{
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
			finish();
			return;
		}
	    Button selectAll = (Button)findViewById(R.id.selectall);
	    selectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				selectAll(true);
			}
		});
	    Button deselectAll = (Button)findViewById(R.id.deselectall);
	    deselectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				selectAll(false);
			}
		});

	    getListView().setOnItemClickListener(this);
		// loadDeselections has to follow this line, since it reaches the adapter through the list
		// view.
		getListView().setAdapter(new AlbumListAdapter(this, m_smugMug, m_albums, true, false));
	    ((AlbumListAdapter)getListView().getAdapter()).loadDeselections();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		if (getListView().getAdapter() instanceof AlbumListAdapter)
		{
			((AlbumListAdapter)getListView().getAdapter()).toggleSelection(position);
			((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
		else
		{
			((CategoriesListAdapter)getListView().getAdapter()).toggleSelection(position);
			((CategoriesListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * true selects every row and false deselects every row, on whichever adapter type is attached.
	 */
	private void selectAll(boolean select)
	{
		if (select)
		{
			if (getListView().getAdapter() instanceof AlbumListAdapter)
			{
				((AlbumListAdapter)getListView().getAdapter()).selectAll(true);
				((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
			else
			{
				((CategoriesListAdapter)getListView().getAdapter()).selectAll(true);
				((CategoriesListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
		}
		else
		{
			if (getListView().getAdapter() instanceof AlbumListAdapter)
			{
				((AlbumListAdapter)getListView().getAdapter()).deselectAll();
				((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
			else
			{
				((CategoriesListAdapter)getListView().getAdapter()).deselectAll();
				((CategoriesListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	private void toggle()
	{
		m_galleries = !m_galleries;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    // The toolbar home arrow closes the screen.
	    case android.R.id.home:
	    	finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
