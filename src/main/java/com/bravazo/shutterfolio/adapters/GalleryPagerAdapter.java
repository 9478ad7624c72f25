/*
 * Adapts the gallery's image list to a PagerAdapter by asking an inner GalleryListAdapter for a
 * new page view at each position. Each page is reported to the activity's gallery when it is added
 * and cleared when it is removed. The page most recently made primary is kept for getCurrentView.
 */
package com.bravazo.shutterfolio.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.data.SmugImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter
{
	GalleryActivity			mParent = null;
    GalleryListAdapter		mListAdapter = null;
    View 					mCurrentView = null;
    
    public GalleryPagerAdapter(GalleryActivity parent, List<SmugImage> images)
    {
    	mParent = parent;
    	mListAdapter = new GalleryListAdapter(parent, images);
    }
    
    public void setParent(GalleryActivity parent)
    {
    	mParent = parent;
    	// The inner list adapter needs the new activity too, since its video playback and ratings
    	// go through that activity.
    	mListAdapter.setParent(parent);
    }
    
	@Override
	public int getCount()
	{
		return mListAdapter.getCount();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A null convertView makes getView build a new frame, because pages are never recycled
		// here.
		View view = mListAdapter.getView(position, null, container);
		container.addView(view);
		mParent.getGallery().setViewForPosition(view, position);
		return view;
	}
	
	@Override	
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Clears the gallery's entry for this position, then overwrites the frame's tag, which
		// getView set to the image view, with -1 before the frame is removed.
		mParent.getGallery().setViewForPosition(null, position);
		((View)object).setTag(Integer.valueOf(-1));
		container.removeView((View)object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
    public GalleryListAdapter getListAdapter()
    {
    	return mListAdapter;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
    	// Called by the pager for the page now in front; getCurrentView returns this value.
    	mCurrentView = ((View)object);
    }

    public View getCurrentView()
    {
    	return mCurrentView;
    }
}
