/*
 * Drives the contextual action bar used to select several thumbnails in a ThumbnailActivity. It
 * inflates the multi-select menu, enables sharing only while something is selected, and hands
 * share or cancel back to the activity.
 */
package com.bravazo.shutterfolio;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravazo.shutterfolio.data.SmugImage;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MultiSelectActionMode implements ActionMode.Callback
{
	private ThumbnailActivity m_activity = null;
	public MultiSelectActionMode(ThumbnailActivity activity)
	{
		m_activity = activity;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.multiplemenu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		List<SmugImage> selected = m_activity.getSelection();
		
		MenuItem item = menu.findItem(R.id.shareMultiple);
		if (selected.size() == 0)
			item.setEnabled(false);
		else
			item.setEnabled(true);
		
		return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Runs whenever the bar closes, including after mode.finish in onActionItemClicked, so the
		// activity always leaves multi-select. For cancel, disableMultiselect is therefore called
		// twice.
		m_activity.disableMultiselect();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean retval = true;
	    switch (item.getItemId())
	    {
		    case R.id.shareMultiple:
		    	m_activity.shareMultiple();
		    	mode.finish();
		    	break;
		    case R.id.cancel:
		    	m_activity.disableMultiselect();
		    	mode.finish();
		    	break;
		    default:
		    	// An unknown item returns false, so the click is not consumed.
		    	retval = false;
	       
	    }
	    return retval;
	}
}
