/*
 * Supplies the full-screen gallery pages on top of SharedImageAdapter's cell building, filling in
 * its hooks for layout, styling, ratings and the video play button. It also plays a video in place
 * when that button is tapped. The tap hides the still image and the button, shows the loading text
 * and spinner, and lays a VideoView over the selected frame. When playback ends, and when it fails
 * during a slideshow, the activity's videoCompleted is called so it can move on.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.ViewHolder;
import com.bravazo.shutterfolio.data.SmugImage;

import java.util.List;

public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener
{
	/**
	 * Screen size in pixels, filled on a getLayoutParams call while either value is still 0.
	 */
	private int m_width = 0, m_height = 0;
    
    int   m_galleryItemBackground = 0;

    public GalleryListAdapter(GalleryActivity parent, List<SmugImage> images)
    {
    	super(parent, parent.getSmugMug(), parent.getSmugAlbum(), images, "image");
    	m_parent = parent;
        // Takes the first attribute of the mygallery styleable as the item background resource,
        // with 0 if it is absent, and recycles the TypedArray once it has been read.
        TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }
    
    /**
     * Passes a null album to the base class; the boolean only selects this overload and is not
     * read.
     */
    public GalleryListAdapter(GalleryActivity parent, List<SmugImage> images, boolean slideshow)
    {
    	super(parent, parent.getSmugMug(), null, images, "image");
    	m_parent = parent;
        TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }

	public GalleryActivity getParent()
	{
		return (GalleryActivity) m_parent;
	}
    
    public void setParent(GalleryActivity parent)
    {
    	m_parent = parent;
    }

	@Override
	public LayoutParams getLayoutParams()
	{
		// The display is queried only while a dimension is unset, so later calls skip the
		// WindowManager lookup.
		if (m_width == 0 || m_height == 0)
        {
	        WindowManager windowManager = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics dis = new DisplayMetrics();
	        windowManager.getDefaultDisplay().getMetrics(dis);
	        m_width = dis.widthPixels;
	        m_height = dis.heightPixels;
        }
		// Every page frame fills the gallery, whatever the measured screen size.
		return new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public View addVideoControl(SmugImage image)
	{
		ImageButton video = new ImageButton(m_parent);
		video.setId(R.id.button);
		WindowManager windowManager = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dis = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(dis);
	    // Converts 128 dp to pixels against the 160 dpi baseline, so a 320 dpi screen gives 128 *
	    // 2 = 256 px for a square button.
	    int width = (int) (128 * (dis.densityDpi / 160f));
		video.setLayoutParams(new FrameLayout.LayoutParams(width, width, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		video.setImageResource(R.drawable.ic_menu_play_clip);
		video.setScaleType(ImageView.ScaleType.FIT_CENTER);
		video.setOnClickListener(this);
        // The play button carries the video URL, which onClick reads back from the clicked view's
        // tag.
        video.setTag(image.get("Video320URL"));
		return video;
	}
	
	@Override
	public void applyStyles(View view)
	{
		// onTouch returns false, so touches are never consumed here and still reach the image
		// view's own handling.
		view.setOnTouchListener(this);
		try
        {
			view.setBackgroundResource(m_galleryItemBackground);

        }
        catch (Throwable t)
        {
            // ignored; a plain background color is applied below
        }
		// This color replaces any background resource set above, leaving a black backdrop behind
		// the image.
		view.setBackgroundColor(m_parent.getResources().getColor(android.R.color.black));
		view.setFadingEdgeLength(0);
		view.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public int getRating(String id)
	{
		return getParent().getRating(id);
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false marks the event as unhandled, so other touch handling still runs.
        return false;
    }
    
    @Override
    public void onClick(final View v)
    {
        final String url = (String) v.getTag();
        // The selected view is the FrameLayout built in SharedImageAdapter.getView; its tag is the
        // image view, and the image view's tag is the ViewHolder.
        final FrameLayout f = (FrameLayout)getParent().getGallery().getSelectedView();
        f.setBackgroundColor(getParent().getResources().getColor(android.R.color.background_dark));
        // getView sets the image view's id to its position, so this lookup finds the still image
        // of the selected page.
        final View view = f.findViewById(getParent().getGallery().getSelectedItemPosition());
        v.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        final TextView text = ((ViewHolder)((View)f.getTag()).getTag()).m_textView;
        text.setText("");
        text.setVisibility(View.VISIBLE);
        final View progress = ((ViewHolder)((View)f.getTag()).getTag()).m_progress;
        if (progress != null)
            progress.setVisibility(View.VISIBLE);

        final MediaController mediaController = new MediaController(m_parent);
        mediaController.setClickable(false);
        final VideoView video = new VideoView(m_parent);
        video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
        video.setVideoURI(Uri.parse(url));
        video.setMediaController(mediaController);
        video.setKeepScreenOn(true);
        video.setId(844);
        video.setTag(mediaController);
        // The video is added last and so sits above the image; the text and spinner are then
        // brought to the front so they stay visible while it loads.
        f.addView(video);
        text.bringToFront();
        if (progress != null)
            progress.bringToFront();
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getParent());

		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				text.setVisibility(View.GONE);
		        if (progress != null)
		            progress.setVisibility(View.GONE);
  	            // Sound is muted only during a slideshow and only when the muteVideos preference
  	            // is on, which is its default.
  	            if (getParent() != null && getParent().isSlideshow() && prefs.getBoolean("muteVideos", true))
   	              	mediaPlayer.setVolume(0.0f, 0.0f);
				mediaController.hide();
			}
		});
        
        
        video.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// In a slideshow the error is consumed and the show advances; otherwise returning
				// false leaves the error to VideoView's default handling.
				if (getParent() != null  && getParent().isSlideshow())
				{
					getParent().videoCompleted();
					return true;
				}
				return false;
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{			
			@Override
			public void onCompletion(MediaPlayer player)
			{
				// Puts the page back in its still-image state: the video view is removed and the
				// play button and image are shown again.
				f.removeView(video);
				text.setVisibility(View.GONE);
		        if (progress != null)
		            progress.setVisibility(View.GONE);
				v.setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				if (getParent() != null)
					getParent().videoCompleted();
			}
		});
        // VideoView holds the start request until the media is prepared, so calling it right after
        // setting the URI is enough.
        video.start();
    }
}
