/*
 * Shows one bitmap fitted to a given display size through its own Matrix, and lets the user drag
 * or pinch-zoom once it is enlarged. setImage works out the fit scale, an optional rotation and
 * the centring offsets, then records them as the baseline that isZooming and resetZoom compare
 * against. onTouchEvent runs a NONE/DRAG/ZOOM state machine over events wrapped by WrapMotionEvent
 * and returns false while the image is not enlarged. refreshRotation clears all transform state
 * and calls setImage again, so it does nothing until setImage has stored m_context. zoom and
 * resetZoom raise m_waiting, which a Timer thread clears 80 ms later.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomImageView extends ImageView
{
	private static final String	TAG			= "Touch";
	/**
	 * Current transform; every change ends in setImageMatrix so the view draws it.
	 */
	Matrix						matrix		= new Matrix();
	/**
	 * Snapshot taken when a gesture starts; each move rebuilds matrix from it, so deltas are
	 * measured from the start and do not pile up.
	 */
	Matrix						savedMatrix	= new Matrix();
	/**
	 * Matrix after any rotation but before the fit scale; resetZoom rebuilds the baseline from it.
	 */
	Matrix						m_originalMatrix = new Matrix();
	float						m_originalX = 0;
	float						m_originalY = 0;
	float						m_originalMidX = 0;
	float						m_originalMidY = 0;
	float						m_originalScale = 0;
	float						m_oldX = 0;
	float						m_lastScale = 0;
	final static int			NONE		= 0;
	final static int			DRAG		= 1;
	final static int			ZOOM		= 2;
	int							mode		= NONE;
	Context						context		= null;
	PointF						start		= new PointF();
	PointF						mid			= new PointF();
	/**
	 * Finger spacing at the second pointer's down; a pinch scale is the current spacing divided by
	 * this.
	 */
	float						oldDist		= 1f;
	int							m_displayWidth = 0;
	int							m_displayHeight = 0;
	int							m_width = 0;
	int							m_height = 0;
	/**
	 * Written from both the UI thread and the Timer thread.
	 */
	boolean						m_waiting = false;
	/**
	 * Degrees chosen by refreshRotation: 0, 90 or 270.
	 */
	int							m_rotate = 0;
	/**
	 * True when the image is turned and the display is portrait; this switches the drag limits.
	 */
	boolean						m_rotateVertical = false;
	/**
	 * Stored by setImage; the context field above is set only by the constructor.
	 */
	Context						m_context = null;

	public ZoomImageView(Context inContext)
	{
		super(inContext);
		context = inContext;
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
		// Matrix scale type makes the view draw with the image matrix instead of fitting the
		// bitmap itself.
		setScaleType(ScaleType.MATRIX);
	}
	
	public boolean isZooming()
	{
		// Before setImage the baseline is 0, so any positive scale counts as zoomed.
		return getScale() > m_originalScale;
	}
	
	/**
	 * MSCALE_X is 0 for a 90-degree turn, so turned images use the radius mapping instead. For
	 * example, a 90-degree turn with scale 2 gives MSCALE_X 0 but mapRadius(1) 2.
	 */
	public float getScale()
	{
		if (m_rotate == 0 && SDKHelper.VERSION < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			return values[Matrix.MSCALE_X];
		}
		else
		{
			return matrix.mapRadius(1.0f) - matrix.mapRadius(0.0f);
		}
	}
	
	public float getZoomX()
	{
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent rawEvent)
	{
		if (SDKHelper.VERSION < Build.VERSION_CODES.ECLAIR)
			return false;
		
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		// A drag starts only when the image is enlarged. Otherwise false is returned, so this
		// gesture is left to the parent.
		case MotionEvent.ACTION_DOWN:
			m_oldX = 0;
			if (isZooming())
			{
				savedMatrix.set(matrix);
				mode = DRAG;
				start.set(event.getX(), event.getY());
				setImageMatrix(matrix);
			}

			if (!isZooming())
				return false;
			break;

		case MotionEvent.ACTION_UP:
			m_oldX = 0;
			int xDiff = (int) Math.abs(event.getX() - start.x);
			int yDiff = (int) Math.abs(event.getY() - start.y);
			// Movement under 8 px on both axes since start counts as a tap.
			if (xDiff < 8 && yDiff < 8)
				performClick();
			// falls through to finish the gesture like a pointer up

		case MotionEvent.ACTION_POINTER_UP:
			m_oldX = 0;
			// With mode NONE, later moves return false until a new gesture sets a mode.
			mode = NONE;
			setImageMatrix(matrix);
			if (!isZooming())
				return false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			m_oldX = 0;
			oldDist = spacing(event);
			// Spacing of 10 px or less, including the 0 that spacing returns on failure, does not
			// start a pinch.
			if (oldDist > 10f)
			{
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}

			setImageMatrix(matrix);
			// Always true, so the view keeps getting this gesture's moves.
			return true;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG)
			{
				matrix.set(savedMatrix);
				float dx = event.getX() - start.x; // create the
															// transformation
															// in the matrix of
															// points
				float dy = event.getY() - start.y;
				// How far the scaled width goes past the display. Scale 2, width 800 and display
				// 1080 give 520, so the x translation may drop to -640.
				float overscanX = (getScale() * m_width) - m_displayWidth;
				matrix.postTranslate(dx, dy);
				if (m_oldX == 0)
					m_oldX = dx;
				// With the image turned, the x translation no longer marks the left edge, so the
				// limits use the scaled width and the display width instead.
				if (m_rotateVertical)
				{
					if (getZoomX() > (float)(m_width) * getScale())
					{
						// Undoing the step leaves matrix at its last accepted position, and the
						// view is not updated.
						matrix.postTranslate(-dx, -dy);
						return false;
					}
					else
					{
						if (getZoomX() < m_displayWidth - 120)
						{
							matrix.postTranslate(-dx, -dy);
							return false;
						}		
					}
				}
				else
				{
					// The left edge may sit at most 120 px right of the view's left, and at most
					// 120 px past right alignment.
					if (getZoomX() > 120)
					{
						matrix.postTranslate(-dx, -dy);
						return false;
					}
					else
					{
						if (getZoomX() < 0-overscanX-120)
						{
							matrix.postTranslate(-dx, -dy);
							return false;
						}		
					}
				}

				m_oldX = dx;
				setImageMatrix(matrix);

				return isZooming();
			}
			else if (mode == ZOOM)
			{
				m_oldX = 0;
				float newDist = spacing(event);
				if (newDist > 10f)
				{
					matrix.set(savedMatrix);
					// Fingers 200 px apart at pointer down and 300 px now give 1.5, applied to the
					// snapshot about the recorded midpoint.
					float scale = (newDist / oldDist);
					matrix.postScale(scale, scale, mid.x, mid.y); // setup
																				// transformation
																				// in
																				// the
																				// matrix

					// Set the new Matrix onto the UI
					setImageMatrix(matrix);
					m_lastScale = scale;
					
					// Pinching below the fit scale snaps back to the baseline.
					if (getScale() < m_originalScale)
					{
						resetZoom();
						return true;
					}
				}
				return isZooming();
			}
			else
				m_oldX = 0;

			return false;
		}
		
		return super.onTouchEvent(rawEvent);
	}
	
	/**
	 * Repeats setImage's steps in order: pre-scale matrix, fit scale about the stored pivot, then
	 * the centring offset.
	 */
	public void resetZoom()
	{
		matrix.set(m_originalMatrix);
		matrix.postScale(m_originalScale, m_originalScale, m_originalMidX, m_originalMidY);
		matrix.postTranslate(m_originalX, m_originalY);
		m_lastScale = m_originalScale;
		mode = NONE;
		setImageMatrix(matrix);
		m_waiting = true;

		Timer timer = new Timer();				
		timer.schedule(new TimerTask() {
			public void run() 
			{
				m_waiting = false;
			}
		}, 80);
		
	}

	/**
	 * Multiplies the current scale by ratio about (x, y) with no lower limit, so 2 at scale 0.5
	 * gives 1.
	 */
	public void zoom(float ratio, float x, float y)
	{
		float scale = ratio;
		
		matrix.postScale(scale, scale, x, y);
		m_lastScale = scale;
		mode = ZOOM;
	
		setImageMatrix(matrix);
		m_waiting = true;
		
		Timer timer = new Timer();				
		timer.schedule(new TimerTask() {
			public void run() 
			{
				m_waiting = false;
			}
		}, 80);
		
	}
	
	public boolean isWaiting()
	{
		return m_waiting;
	}
		
	/**
	 * Replaces every matrix and gesture field so nothing from the old layout leaks into the new
	 * fit.
	 */
	public void refreshRotation()
	{ 
		int width = getWidth();
		int height = getHeight();
		
		Context context = m_context;
		if (context != null)
		{
			WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
	        window.getDefaultDisplay().getMetrics(dis);
			
		    // screen orientation
		    int screenWidth = dis.widthPixels;
		    int screenHeight = dis.heightPixels;
		        
			Drawable drawable = getDrawable();
			if (drawable != null && screenWidth > 0 && screenHeight > 0)
			{
				matrix = new Matrix();
				matrix.setTranslate(1f, 1f);
				savedMatrix = new Matrix();
				m_originalMatrix = new Matrix();
				m_originalX = 0;
				m_originalY = 0;
				m_originalMidX = 0;
				m_originalMidY = 0;
				m_originalScale = 0;
				m_oldX = 0;
				m_lastScale = 0;
				mode = NONE;
				start = new PointF();
				mid = new PointF();
				oldDist = 1f;
				
				int rotate = 0;
			    // The drawable must be a BitmapDrawable, as setImage installs; any other type
			    // throws ClassCastException.
			    Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
			    
			    // When autoRotate is off, a landscape bitmap on a portrait screen turns 90 degrees
			    // and a portrait bitmap on a landscape screen turns 270. Square bitmaps and
			    // matching shapes stay at 0.
			    if (! PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoRotate", true) )
			    {
				    if (dis.heightPixels > dis.widthPixels && bm.getWidth() > bm.getHeight())
					    rotate = 90;
				    else if (dis.widthPixels > dis.heightPixels && bm.getHeight() > bm.getWidth())
					    rotate = 270;
			    }
	
				setImage(context, bm, screenWidth, screenHeight, rotate);
			}
		}
	}
	

	
	public void setImage(Context context, Bitmap bm, int displayWidth, int displayHeight)
	{
		setImage(context, bm, displayWidth, displayHeight, 0);
	}

	public void setImage(Context context, Bitmap bm, int displayWidth, int displayHeight, int rotate)
	{
		m_context = context;
		
		super.setImageBitmap(bm);
		m_oldX = 0;

		m_displayWidth = displayWidth;
		m_displayHeight = displayHeight;
		m_width = bm.getWidth();
		m_height = bm.getHeight();
		m_rotateVertical = false;
		m_rotate = rotate;
		// For a turned image, width and height are swapped so the fit uses its on-screen shape.
		if (m_rotate > 0)
		{
			m_width = bm.getHeight(); 
			m_height = bm.getWidth();
			if (displayWidth < displayHeight)
				m_rotateVertical = true;
		}
		
		float scale = 1;
		// A height ratio at or above the width ratio means width limits the fit. A 1080x1920
		// display and a 4000x3000 image give 0.64 against 0.27, so scale is 0.27 and 1110 px is
		// left vertically.
		boolean scaleToHeight =	((float) displayHeight / (float) m_height) >= ((float) displayWidth / (float) m_width);
		if (scaleToHeight)
			scale = (float) displayWidth / m_width;
		else
			scale = (float) displayHeight / m_height;
	 
		float redundantYSpace = (float) displayHeight - (scale * (float) m_height);
		float redundantXSpace = (float) displayWidth - (scale * (float) m_width);
		boolean overscan = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("overscan", false);
		// An axis whose leftover space is under a third is filled instead, cropping the other
		// axis. A 1920x1080 display and a 4000x3000 image: scale 0.36 leaves ratioX 0.25, so scale
		// becomes 0.48 and redundantY becomes -360.
		if (overscan)
		{
			float ratioX = redundantXSpace / displayWidth;
			float ratioY = redundantYSpace / displayHeight;
			if (ratioX > ratioY)
			{
				if (ratioX < 0.33f)
				{
					scale = (float) displayWidth / m_width;
				}
			}
			else if (ratioY > ratioX)
			{
				if (ratioY < 0.33f)
				{
					scale = (float) displayHeight / m_height;
				}
			}
			redundantYSpace = (float) displayHeight - (scale * (float) m_height);
			redundantXSpace = (float) displayWidth - (scale * (float) m_width);
		}

		// Turns about the bitmap centre, then shifts by half the swapped size. A 400x300 bitmap
		// ends up covering 0..300 by 0..400. This builds on the current matrix, which
		// refreshRotation resets first.
		if (rotate > 0)
		{
			matrix.postTranslate(-(bm.getWidth()/2), -(bm.getHeight()/2));
			matrix.postRotate(rotate);
			matrix.postTranslate((bm.getHeight()/2), (bm.getWidth()/2));
			setImageMatrix(matrix);
		}
		
		m_originalMatrix.set(matrix);

		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		// The pivot is whatever mid holds, which is (0,0) after refreshRotation. It is stored
		// below so resetZoom reuses it.
		matrix.postScale(scale, scale, mid.x, mid.y); // setup transformation
																	// in the
																	// matrix

		setImageMatrix(matrix);
		
		// Halving splits the leftover space evenly between both sides; a negative value crops both
		// sides equally.
		redundantYSpace /= (float) 2;
		redundantXSpace /= (float) 2;
		

		m_originalX = redundantXSpace;
		m_originalY = redundantYSpace;
		m_originalMidX = mid.x;
		m_originalMidY = mid.y;
		
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postTranslate(redundantXSpace, redundantYSpace);

		setImageMatrix(matrix);
		
		// Measured with getScale so it matches what isZooming compares.
		m_originalScale = getScale();
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event)
	{
		// A failure such as the single-pointer wrapper rejecting index 1 leaves 0.
		float result = 0;
		
		try
		{
		      float x = event.getX(0) - event.getX(1);
		      float y = event.getY(0) - event.getY(1);
		      result = (float)Math.sqrt(x * x + y * y);
		}
		catch (Throwable t)
		{
		}
		
		return result;
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event)
	{
		// On failure the point keeps its previous value.
		try
		{
		      float x = event.getX(0) + event.getX(1);
		      float y = event.getY(0) + event.getY(1);
		      point.set(x / 2, y / 2);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Passes pointer-indexed calls straight to the multi-touch MotionEvent methods.
	 */
	@SuppressLint("NewApi")
	static public class EclairMotionEvent extends WrapMotionEvent
	{
		protected EclairMotionEvent(MotionEvent event)
		{
			super(event);
		}

		@Override
		public float getX(int pointerIndex)
		{
			return event.getX(pointerIndex);
		}

		@Override
		public float getY(int pointerIndex)
		{
			return event.getY(pointerIndex);
		}

		@Override
		public int getPointerCount()
		{
			return event.getPointerCount();
		}

		@Override
		public int getPointerId(int pointerIndex)
		{
			return event.getPointerId(pointerIndex);
		}
	}

	/**
	 * Single-pointer fallback that reports one pointer and maps index 0 to the plain coordinates.
	 */
	static public class WrapMotionEvent
	{
		protected MotionEvent event;

		protected WrapMotionEvent(MotionEvent event)
		{
			this.event = event;
		}

		static public WrapMotionEvent wrap(MotionEvent event)
		{
			WrapMotionEvent result = null;
			
			try
			{
				// On a runtime without the multi-touch methods, loading the subclass fails
				// verification and the plain wrapper is used.
				result = new EclairMotionEvent(event);
			}
			catch (VerifyError e)
			{
				result = new WrapMotionEvent(event);
			}
			
			return result;
		}
		
		public int getAction()
		{
			return event.getAction();
		}

		public float getX()
		{
			return event.getX();
		}

		public float getX(int pointerIndex)
		{
			verifyPointerIndex(pointerIndex);
			
			return getX();
		}

		public float getY()
		{
			return event.getY();
		}

		public float getY(int pointerIndex)
		{
			verifyPointerIndex(pointerIndex);
			return getY();
		}

		public int getPointerCount()
		{
			return 1;
		}

		public int getPointerId(int pointerIndex)
		{
			verifyPointerIndex(pointerIndex);
			return 0;
		}

		private void verifyPointerIndex(int pointerIndex)
		{
			// Only indices above 0 are rejected; negative indices pass.
			if (pointerIndex > 0)
			{
				throw new IllegalArgumentException("Invalid pointer index");
			}
		}
	}
}
