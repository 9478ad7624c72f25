/*
 * Animates the two pages of a ViewPager swipe with the effect set by setTransitionEffect, and can
 * slow the scroll down. Callers register page views by position. onPageScrolled then takes the
 * page at the scroll position and the one after it. It moves them by the offset through animate,
 * or clears them through reset when the effect is Standard or the offset is zero.
 */
package com.bravazo.shutterfolio;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bravazo.shutterfolio.operations.SmugMug;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * A ViewPager that animates the two pages of a swipe with the transition the settings choose.
 * Pages are registered by position through setViewForPosition.
 */
public class AnimatedViewPager extends ViewPager
{
	public enum TransitionEffect { Standard, Stack, Fade, ZoomOut, Cube }

	private TransitionEffect m_effect = TransitionEffect.Standard;
	private final SparseArray<View> m_views = new SparseArray<View>();
	private ScrollerCustomDuration m_scroller = null;

	public AnimatedViewPager(Context context) {
		super(context);
	}

	public AnimatedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The swipe transition, pref "swipeAnimation". */
	public static TransitionEffect getSwipeTransition(Context context) {
		return parse(PreferenceManager.getDefaultSharedPreferences(context).getString("swipeAnimation", null));
	}

	/** The slideshow transition, pref "slideshowAnimation". */
	public static TransitionEffect getSlideshowTransition(Context context) {
		return parse(PreferenceManager.getDefaultSharedPreferences(context).getString("slideshowAnimation", null));
	}

	/** A slideshow shows any animated transition slowly. */
	public static double getDuration(TransitionEffect effect) {
		return effect == TransitionEffect.Standard ? 1.0 : 2.0;
	}

	private static TransitionEffect parse(String value) {
		if (value != null) {
			for (TransitionEffect effect : TransitionEffect.values()) {
				// Case is ignored under the US locale, so "zoomout" gives ZoomOut, and null or an
				// unknown name gives Standard.
				if (effect.name().toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US)))
					return effect;
			}
		}
		return TransitionEffect.Standard;
	}

	public void setTransitionEffect(TransitionEffect effect) {
		m_effect = effect;
		// Each registered page is reset so nothing the old effect set remains on it.
		for (int i = 0; i < m_views.size(); i++)
			reset(m_views.valueAt(i));
	}

	public void setViewForPosition(View view, int position) {
		if (view == null)
			m_views.remove(position);
		else
			m_views.put(position, view);
	}

	/**
	 * Swaps ViewPager's scroller for a ScrollerCustomDuration, which a factor of 1.1 or more
	 * slows down.
	 */
	public void setScrollDurationFactor(Context context, double factor) {
		if (m_scroller == null) {
			try {
				// mScroller is private in ViewPager, so it is swapped by reflection; on any
				// failure the error is logged and this call applies no factor.
				Field field = ViewPager.class.getDeclaredField("mScroller");
				field.setAccessible(true);
				m_scroller = new ScrollerCustomDuration(context, new DecelerateInterpolator());
				field.set(this, m_scroller);
			} catch (Exception e) {
				SmugMug.log("setScrollDurationFactor", e);
				return;
			}
		}
		m_scroller.setScrollDurationFactor(context.getResources().getDisplayMetrics().densityDpi, factor);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		// At position 2 and offset 0.25, page 2 leaves with progress 0.25 and page 3 enters with
		// progress 0.75.
		View left = m_views.get(position);
		View right = m_views.get(position + 1);
		// Offset 0 means the pages are at rest, so both are reset rather than keeping the last
		// frame's transform.
		if (m_effect != TransitionEffect.Standard && offset > 0) {
			animate(left, offset, false);
			animate(right, 1 - offset, true);
		}
		else {
			reset(left);
			reset(right);
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	/**
	 * Moves one page; progress runs from 0 (page fully shown) to 1 (page gone).
	 */
	private void animate(View view, float progress, boolean incoming) {
		if (view == null)
			return;
		int width = view.getWidth();
		switch (m_effect) {
		case Stack:
			// The incoming page stays in place under the outgoing one.
			view.setTranslationX(incoming ? -progress * width : 0);
			break;
		case Fade:
			view.setAlpha(1 - progress);
			break;
		case ZoomOut:
			float scale = 1 - 0.3f * progress;
			view.setScaleX(scale);
			view.setScaleY(scale);
			view.setAlpha(1 - 0.5f * progress);
			break;
		case Cube:
			// Each page turns about the edge it shares with the other: at offset 0.25 the outgoing
			// page stands at -22.5 degrees and the incoming one at 67.5.
			view.setPivotX(incoming ? 0 : width);
			view.setPivotY(view.getHeight() * 0.5f);
			view.setRotationY((incoming ? 90 : -90) * progress);
			break;
		default:
			break;
		}
	}

	private static void reset(View view) {
		if (view == null)
			return;
		// Pivots are not restored; with rotation 0 and scale 1 they change nothing.
		view.setTranslationX(0);
		view.setAlpha(1);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setRotationY(0);
	}
}
