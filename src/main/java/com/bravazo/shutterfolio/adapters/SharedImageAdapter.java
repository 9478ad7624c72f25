/*
 * Builds one framed cell per SmugImage, either for the full-screen gallery (a zoomable image with
 * a loading spinner) or for the thumbnail grid (a rating bar and a selection check overlay).
 * Subclasses supply ratings, styling, the video control and the layout parameters. getView creates
 * a cell or resets a recycled one to its loading state, then starts an async image load. For
 * thumbnails it first shows the bitmap straight away when it is already cached. Tasks started for
 * thumbnail cells are recorded per view so that rebinding a view, or calling cancel, stops loads
 * that are no longer needed.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.ThumbnailActivity;
import com.bravazo.shutterfolio.ViewHolder;
import com.bravazo.shutterfolio.ZoomImageView;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.GetImageAsyncTask;
import com.bravazo.shutterfolio.tasks.ICancelTask;
import com.bravazo.shutterfolio.tasks.ThumbGetImageAsyncTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter
{
	protected Activity  				m_parent = null;
	private List<SmugImage> 			m_images = null;
    /**
     * Maps a view's hashCode to a soft reference to its load task; it is filled only when the
     * parent is a ThumbnailActivity.
     */
    private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    private String m_type = null;
    private SmugMug m_smugMug = null;
    private SmugAlbum m_album = null;
	
    public abstract int getRating(String key);
    public abstract void applyStyles(View view);
    public abstract View addVideoControl(SmugImage image);
    public abstract LayoutParams getLayoutParams();
    
    public SharedImageAdapter(Activity parent, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, String type)
    {
    	m_parent = parent;
    	m_images = images;
    	m_album = album;
        m_type = type;
    	m_smugMug = smugMug;
    }
    
    public void setImages(List<SmugImage> images)
    {
    	m_images = images;
    }

    public List<SmugImage> getImages()
    {
    	return m_images;
    }
    
    public void setAlbum(SmugAlbum album)
    {
    	m_album = album;
    }

	@Override
    public int getCount()
    {
        return m_images.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_images.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return m_images.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ImageView imageView;
        // Recycled thumbnail views are compared by id: a match returns the view untouched, and
        // otherwise the task still bound to the view is cancelled before it is rebound.
        if (view != null && m_parent instanceof ThumbnailActivity)
        {
        	if (view.getId() == position)
        		return view;

            SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(view.hashCode());
            if (priorReference != null)
            {
            	ICancelTask priorTask = priorReference.get();
            	if (priorTask != null)
            		priorTask.cancel(false);
            }
        }
        final SmugImage image = m_images.get(position);
        final String format = (String)image.get("Format");
		// A null view means building a new cell; the else branch resets a recycled one instead.
		if (view == null)
		{
			if (this instanceof GalleryListAdapter)
            {
				imageView = new ZoomImageView(m_parent);
            }
            else
            {
				imageView = new ImageView(m_parent);
            }
			// The ViewHolder lives on the image view, and the frame's tag is the image view (set
			// below), so code holding only the frame reaches the holder through two getTag calls.
			final ViewHolder tag = new ViewHolder();
            imageView.setTag(tag);
            
        	this.applyStyles(imageView);

			final TextView text = new TextView(m_parent);
	        text.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        text.setGravity(Gravity.CENTER);
            if (this instanceof GalleryListAdapter)
                text.setText("");
            else
                text.setText("");
	        text.setTextSize(9);
	        text.setTypeface(Typeface.MONOSPACE);
	        text.setBackgroundColor(Color.BLACK);
	        tag.m_textView = text;

	        // Gallery frames stack the image, the text and then the spinner, so the later children
	        // draw on top.
	        if (this instanceof GalleryListAdapter)
	        {
	        	FrameLayout f = new FrameLayout(m_parent);
		        f.setLayoutParams(getLayoutParams());
	        	f.addView(imageView);
                text.setTextSize(14);
	        	f.addView(text);
				view = f;

				ProgressBar progressBar = new ProgressBar(m_parent);
				progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(m_parent)
						.color(m_parent.getResources().getColor(R.color.accent))
						.sweepSpeed(1f)
						.strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
						.style(CircularProgressDrawable.STYLE_ROUNDED)
						.build());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50), SDKHelper.scaleToDPI(m_parent, 50));
				layoutParams.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(layoutParams);
				tag.m_progress = progressBar;
				f.addView(progressBar);

	        }
	        else
	        {
	        	FrameLayout f = new FrameLayout(m_parent);
	        	f.setPadding(0, 0, 0, 0);
		        f.setLayoutParams(getLayoutParams());
	        	f.addView(imageView);
	        	f.addView(text);
	        	// Thumbnail images are sized from the subclass's layout parameters instead of
	        	// matching the frame.
	        	imageView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
				view = f;

				int rating = getRating((String)image.get("id"));
	        	// A rating bar is created only for rated images, and it stays hidden until the
	        	// image has loaded.
	        	if (rating > 0)
	        	{
                    RatingBar ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    ratingBar.setLayoutParams(layout);
                    ratingBar.setNumStars(4);
                    ratingBar.setStepSize(1.0f);
                    ratingBar.setRating(rating);
                    ((ViewGroup)f).addView(ratingBar);
                    ratingBar.setVisibility(View.GONE);
                    tag.m_ratingBar = ratingBar;
	        	}
	        	ImageView check = new ImageView(m_parent);
                int size = SDKHelper.scaleToDPI(m_parent, 36);
	        	FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
	        	check.setLayoutParams(layout);
	            check.setBackgroundColor(m_parent.getResources().getColor(R.color.CustomTransparentBackground));
	        	tag.m_checkBox = check;
	        	((ViewGroup)f).addView(check);
	        	// The check overlay is shown only in multiselect mode; it carries the check
	        	// drawable when this position is selected and is blank otherwise.
	        	if (((ThumbnailActivity)m_parent).isMultiselect())
	        	{
	        		check.setVisibility(View.VISIBLE);
	        		if (((ThumbnailActivity)m_parent).isSelected(position))
	        		{
	        			check.setImageResource(R.drawable.btn_check_buttonless_on);
	        		}
	        		else
	        		{
                        check.setImageDrawable(null);
	        		}
	        	}
	        	else
                    check.setVisibility(View.GONE);
	        }
        	// MP4 images get a hidden video control, which is also stored as the text view's tag
        	// and in the holder.
        	if ("MP4".equals(format))
        	{
        		final View video = addVideoControl(image);
				((ViewGroup)view).addView(video);
				video.setVisibility(View.GONE);
		        text.setTag(video);
		        tag.m_video = video;
        	}
        	imageView.setVisibility(View.GONE);
            view.setTag(imageView);
        }
        else
        {
            // Reuse path: the cell is reset to loading, with the text and spinner shown, the old
            // bitmap cleared and the image hidden.
            imageView = (ImageView)view.getTag();
			ViewHolder tag = (ViewHolder)imageView.getTag();
			TextView textView = tag.m_textView;
			textView.setVisibility(View.VISIBLE);
			textView.setText("");
			View progress = tag.m_progress;
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
            View video = tag.m_video;
            if (video != null)
            	video.setVisibility(View.GONE);
            else if (video == null && "MP4".equals(format))
            {
            	video = addVideoControl(image);
				((ViewGroup)imageView.getParent()).addView(video);
		        textView.setTag(video);
		        tag.m_video = video;
            	video.setVisibility(View.GONE);
            }
            
			int rating = getRating((String)image.get("id"));
			RatingBar ratingBar = tag.m_ratingBar;
        	// The rating bar is created lazily on a reused cell, and its value is updated for the
        	// new image; it stays hidden either way until the image loads.
        	if (ratingBar == null && rating > 0)
        	{
                ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                ratingBar.setLayoutParams(layout);
                ratingBar.setNumStars(4);
                ratingBar.setStepSize(1.0f);
                ratingBar.setRating(rating);
                ((ViewGroup)imageView.getParent()).addView(ratingBar);
                tag.m_ratingBar = ratingBar;
        	}
            if (ratingBar != null && rating == 0)
            {
        		ratingBar.setRating(0);
            	ratingBar.setVisibility(View.GONE);
            }
            if (ratingBar != null && rating > 0)
            {
            	ratingBar.setRating(rating);
            	ratingBar.setVisibility(View.GONE);
            }
            ImageView check = tag.m_checkBox;
            if (check != null)
            {
	        	if (((ThumbnailActivity)m_parent).isMultiselect())
	        	{
	        		check.setVisibility(View.VISIBLE);
	        		if (((ThumbnailActivity)m_parent).isSelected(position))
	        		{
	        			check.setImageResource(R.drawable.btn_check_buttonless_on);
	        		}
	        		else
	        		{
                        check.setImageDrawable(null);
	        		}
	        	}
	        	else
                    check.setVisibility(View.GONE);
            }
        }
        // The id records the bound position, which the gallery's play-button handler uses to find
        // the image inside the selected frame.
        imageView.setId(position);
        imageView.setVisibility(View.GONE);
    	// In a slideshow the image is shown at once and the loading text and spinner are hidden,
    	// instead of waiting for the load.
    	if (m_parent instanceof GalleryActivity && ((GalleryActivity)m_parent).isSlideshow())
    	{
            imageView.setVisibility(View.VISIBLE);
            ViewHolder tag = (ViewHolder)imageView.getTag();
            TextView textView = tag.m_textView;
            textView.setVisibility(View.GONE);
            View progress = tag.m_progress;
            if (progress != null)
                progress.setVisibility(View.GONE);
    	}

        ICancelTask task = null;
        if (this instanceof GalleryListAdapter)
        {
        	SmugAlbum album = m_album;
            // When the gallery is driven by a SlideshowGalleryPagerAdapter, the album comes from
            // that adapter for this position instead of m_album.
            if (((GalleryActivity)m_parent).getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter)
            {
                album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_parent).getGallery().getAdapter()).getAlbumForPosition(position);
            }
        	task = new GetImageAsyncTask(m_parent, m_smugMug, imageView, album, image, m_type);
        }
        else
        {
        	boolean set = false;
        	String name = image.getFileName("thumbnail");
            String location = SDKHelper.getDataDirectoryProperty(m_parent);
            // The cache key is built from the album and image ids as hidden directory names; for
            // album id "42" and image id "7" the path ends in ".42/.7/" followed by the thumbnail
            // file name, and "false" is appended to the absolute path.
            File directories = new File(location + SDKHelper.getStorageLocation(m_parent) + "." + (String)m_album.get("id") + "/." + image.get("id") + "/");
            File file = new File(directories, name);
            Bitmap bm = m_smugMug.checkCache(file.getAbsolutePath() + "false");
            // On a cache hit the cell is shown at once, including its video control for an MP4 and
            // its rating bar if rated, and no task is started.
            if (bm != null)
            {
            	set = true;
                imageView.setImageBitmap(bm);
    			ViewHolder tag = (ViewHolder)imageView.getTag();
    			tag.m_textView.setVisibility(View.GONE);
    			View progress = tag.m_progress;
    			if (progress != null)
    				progress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            	if ("MP4".equals(format))
            		tag.m_video.setVisibility(View.VISIBLE);
            	else if (tag.m_video != null)
            		tag.m_video.setVisibility(View.GONE);
            	if (tag.m_ratingBar != null && tag.m_ratingBar.getRating() > 0)
            		tag.m_ratingBar.setVisibility(View.VISIBLE);
            }
            if (!set)
            	task = new ThumbGetImageAsyncTask(m_parent, m_smugMug, imageView, m_album, image, m_type, ((ThumbnailListAdapter)this).getSize());
        }
        if (m_parent instanceof ThumbnailActivity)
        {
            // The entry is replaced even when task is null after a cache hit, and any task still
            // mapped to this view's hash is cancelled.
            SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(view.hashCode(), new SoftReference<>(task));
            if (priorReference != null)
            {
            	ICancelTask priorTask = priorReference.get();
            	if (priorTask != null)
            		priorTask.cancel(false);
            }
        }
        // A failure to start the task is logged and the view is still returned in its loading
        // state.
        if (task != null) {
            try {
                task.execute();
            }
            catch (Throwable t) {
                SmugMug.log("exception on task.execute", t);
            }
        }

    	return view;
    }
    
    public void cancel()
    {
    	// Cancels every task still reachable through its soft reference, passing false, then
    	// empties the map.
    	Iterator<SoftReference<ICancelTask>> tasks = m_viewTaskMap.values().iterator();
    	while (tasks.hasNext())
    	{
    		SoftReference<ICancelTask> reference = tasks.next();
    		if (reference != null)
    		{
    			ICancelTask task = reference.get();
    			if (task != null)
    	    		task.cancel(false);
    		}
		}
    	m_viewTaskMap.clear();
    }
}
