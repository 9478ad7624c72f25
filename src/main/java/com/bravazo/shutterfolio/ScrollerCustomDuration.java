/*
 * Scroller that can ignore the duration passed to startScroll and use a fixed one instead, chosen
 * by whether the device is a TV. setScrollDurationFactor switches this on, and each constructor
 * keeps the Context for the TV check.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor = 1;
    private int mDPI = 1;
    private Context mContext;

    public ScrollerCustomDuration(Context context) {
        super(context);
        mContext = context;
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
        mContext = context;
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context, Interpolator interpolator,
                                  boolean flywheel) {
        super(context, interpolator, flywheel);
        mContext = context;
    }

    /**
     * Set the scroll factor; a factor of 1.1 or more switches to a fixed, slower scroll duration
     */
    public void setScrollDurationFactor(int dpi, double scrollFactor) {
        mScrollFactor = scrollFactor;
        mDPI = dpi;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy,
                            int duration) {
        // Any factor below 1.1, including the default of 1, keeps the caller's duration; from 1.1
        // up the size of the factor no longer matters, so 1.5 and 3 both give 1200 ms, or 1800 ms
        // on a TV.
        if (mScrollFactor < 1.1) {
            super.startScroll(startX, startY, dx, dy, duration);
        } else {
            if (SDKHelper.isTV(mContext))
                super.startScroll(startX, startY, dx, dy,
                        1800);
            else
                super.startScroll(startX, startY, dx, dy,
                        1200);
        }
    }

}
