/*
 * Full-screen photo pager that routes touches between the current page's zoomable image and
 * paging. A touch goes first to the ZoomImageView stored as the selected page's tag, then to a
 * gesture detector, and only then to the pager. Single taps are forwarded to the owning
 * GalleryActivity, long presses open the context menu, and double taps toggle a 2x zoom. Taps and
 * long presses are ignored while the image is zooming or waiting.
 */
package com.bravazo.shutterfolio;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.shutterfolio.adapters.GalleryPagerAdapter;

public class GalleryWidget extends AnimatedViewPager {
	/**
	 * Id of a web view page. While such a view is present, the pager never intercepts touches, so
	 * the web view gets them.
	 */
	public static final int ID_WEBVIEW = 999990;
    private GestureDetector mGestureDetector = null;
    private GalleryActivity m_activity = null;

    public GalleryWidget (GalleryActivity context) {
        super (context);
        m_activity = context;
        mGestureDetector = new GestureDetector (context, new GestureDetector.SimpleOnGestureListener () {
            public boolean onSingleTapUp (MotionEvent event) {
                boolean result = false;
                // Looks up the child whose view id equals the current page index, so pages need
                // their position as id; a missing view counts as not zooming.
                ZoomImageView iv = (ZoomImageView) findViewById (getCurrentItem ());
                if (iv != null && (iv.isZooming () || iv.isWaiting ())) {
                    result = true;
                } else {
                    m_activity.onSingleTapUp ();
                    result = super.onSingleTapUp (event);
                }
                return (result);
            }
            public void onLongPress (MotionEvent event) {
                ZoomImageView iv = (ZoomImageView) findViewById (getCurrentItem ());
                if (iv == null || iv.isZooming () == false && iv.isWaiting () == false) {
                    performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
                    showContextMenu();
                }
            }
            public boolean onDoubleTap (MotionEvent event) {
                boolean result = false;
                ZoomImageView iv = (ZoomImageView) findViewById (getCurrentItem ());
                if (iv != null) {
                    if (iv.isZooming ()) {
                        iv.resetZoom ();
                    } else {
                        // Zooms in around the tap point; a second double tap while zoomed resets
                        // the scale.
                        iv.zoom (2.0f, event.getX (), event.getY ());
                    }
                    result = true;
                }
                return (result);
            }
        });
    }

    @Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		boolean result = false;
        if (findViewById (ID_WEBVIEW) == null)
            result = super.onInterceptTouchEvent (event);
		return (result);
	}

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        boolean result =  false;
        if (getSelectedView () != null) {
            // The page's tag must hold its ZoomImageView; if that view consumes the event, the
            // gesture detector never sees it.
            ZoomImageView iv = (ZoomImageView) getSelectedView ().getTag ();
            if ((iv != null && iv.onTouchEvent (event)) || mGestureDetector.onTouchEvent(event))
                result = true;
        }
        if (result == false)
            result = super.onTouchEvent (event);
        return (result);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        // On AMAZON_TV builds the DPAD centre key goes to the activity first, and the pager
        // handles it only if the activity returns false.
        if (Constants.AMAZON_TV == true && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && m_activity.onKeyDown (keyCode, keyEvent))
            result = true;
        else
            result = super.onKeyDown(keyCode, keyEvent);
        return(result);
    }

    public View getSelectedView () {
		return (getGalleryPagerAdapter () != null ? getGalleryPagerAdapter ().getCurrentView () : null);
	}

	public Object getSelectedItem () {
		// Indexes the list adapter by the current page, so an adapter must already be set.
		return (getGalleryPagerAdapter ().getListAdapter ().getItem (getCurrentItem ()));
	}

	public int getSelectedItemPosition () {
		return (getCurrentItem ());
	}

	public void 	setSelection (int position) {
		setCurrentItem (position, true);
	}

	public void 	setSelection (int position, boolean animate) {
		setCurrentItem (position, animate);
	}

	public int	getCount () {
		return (((GalleryPagerAdapter)getAdapter ()).getCount ());
	}

    public GalleryPagerAdapter getGalleryPagerAdapter () {
		return ((GalleryPagerAdapter) getAdapter ());
	}

}
