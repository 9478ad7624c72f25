/*
 * Customises the shared image adapter for a thumbnail grid. Cells are square at a configurable
 * pixel size and center-cropped, ratings come from the owning thumbnail activity, and a centered
 * play icon is provided for videos.
 */
package com.bravazo.shutterfolio.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.ThumbnailActivity;
import com.bravazo.shutterfolio.data.SmugImage;

import java.util.List;

public class ThumbnailListAdapter extends SharedImageAdapter {
	private ThumbnailActivity m_parent = null;
	/**
	 * Side length of a cell in pixels; the constructor overwrites the 120 default.
	 */
	private int m_size = 120;
	
	public ThumbnailListAdapter(ThumbnailActivity parent, List<SmugImage> data, int size) {
		super(parent, parent.getSmugMug(), parent.getSmugAlbum(), data, "thumbnail");
		m_parent = parent;
		m_size = size;
	}
	public void setSize(int size) {
		m_size = size;
	}
	public int getSize() {
		return m_size;
	}
	public ViewGroup.LayoutParams getLayoutParams() {
		// Cells are always square, m_size by m_size, because width and height come from the same
		// field.
		return new AbsListView.LayoutParams(m_size, m_size);
	}
	public void applyStyles(View view) {
		ImageView imageView = (ImageView)view;
	    // Center-crop fills the square cell and trims whatever overflows.
	    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	public int getRating(String id) {
		return m_parent.getRating(id);
	}
	public View addVideoControl(final SmugImage image) {
		// The play icon is 48 units scaled through SDKHelper.scaleToDPI; the same value is used
		// for its maximum and layout size.
		int google_margin = SDKHelper.scaleToDPI(m_parent, 48);
		ImageView view = new ImageView(m_parent);
		view.setAdjustViewBounds(true);
		view.setMaxHeight(google_margin);
		view.setMaxWidth(google_margin);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(google_margin, google_margin);
		// Centered inside the FrameLayout that holds the thumbnail.
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		view.setImageResource(R.drawable.ic_menu_play_clip);
		return view;
    }
}
