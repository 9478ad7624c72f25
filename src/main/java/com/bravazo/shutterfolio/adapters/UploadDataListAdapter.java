/*
 * Shows thumbnails of pending uploads in a Gallery. Decoded bitmaps are cached per Uri behind soft
 * references, so memory pressure can clear them and a later getView decodes again. getView picks
 * one of three decode paths. Video media URIs get a frame with a video icon drawn on top, image
 * media URIs are resized by media id, and any other Uri is read through a file descriptor.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.UploadData;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class UploadDataListAdapter extends BaseAdapter {
	private Activity m_parent = null;
	private List<UploadData> m_data = null;
	private int m_galleryItemBackground = 0;
	/**
	 * A soft reference may be cleared at any time, so a present entry can still yield null and
	 * force a re-decode.
	 */
	private HashMap<Uri,SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri,SoftReference<Bitmap>>();
	
	public UploadDataListAdapter(Activity parent, List<UploadData> data) {
		m_parent = parent;
		m_data = data;
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
		// Takes the first attribute of the mygallery styleable as the item background; the
		// TypedArray is recycled right after reading.
		m_galleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}
	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public Object getItem(int item) {
		return m_data.get(item);
	}

	@Override
	public long getItemId(int item) {
		// The item's hashCode serves as the id, so two items can share an id.
		return m_data.get(item).hashCode();
	}
	public View getView(int position, View convertview, ViewGroup viewGroup) {
		UploadData data = m_data.get(position);
		View view = convertview;
        ImageView imageView;
        if (view == null) {
            imageView = new ImageView(m_parent);
        } else {
            // A recycled view is cast straight to ImageView, which holds because this adapter only
            // creates ImageViews.
            imageView = (ImageView)view;
        }
        Uri url = Uri.parse(data.m_url);
        SoftReference<Bitmap> bref = m_bitmaps.get(url);
        Bitmap bm = null;
        if (bref != null)
        	bm = bref.get();
        WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dis);
        // Converts 100 density-independent units to pixels: 160 dpi gives 100 px, and 320 dpi
        // gives 200 px.
        int nsize = (int)(100 * (dis.densityDpi / 160.0f));
        try {
	        if (bm == null) {
				try {
					if (url.toString().indexOf("/video/media/") != -1) {
						// The last path segment is parsed as the media id; a non-numeric segment
						// throws and is caught below.
						bm = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()));
						if (bm != null) {
							Bitmap nbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				            Canvas canvas = new Canvas(nbm);
				            Bitmap vbm = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
				            // Places a 36-pixel icon whose left edge is at half the width minus
				            // 18. For a 200-pixel-wide frame, the offset is 82 and the rectangle
				            // spans 82 to 118, which centers it horizontally. The same offset is
				            // used for the top edge.
				            int offset = bm.getWidth() / 2 - 18;
				            Paint p = new Paint();
							canvas.drawBitmap(bm, 0, 0, null);
							canvas.drawBitmap(vbm, null, new Rect(offset, offset, offset + 36, offset + 36), p);
							bm = nbm;
						}
						else
							bm = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
					}
	        		else if (url.toString().startsWith("content:/") && (url.toString().contains("images/media"))) {
						// Images from the media store are decoded at nsize by nsize by their media
						// id.
						bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()), nsize, nsize, false);
					}
					else {
						String fpath = SDKHelper.getRealPathFromURI(m_parent, url);
						// Any other Uri is opened read-only and decoded from its file descriptor,
						// with the resolved file path also passed in.
						bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getContentResolver().openFileDescriptor(url, "r").getFileDescriptor(),  nsize, nsize, false, fpath);
					}
				}
				catch (Throwable t) {
					// Any decode failure leaves bm null. The view is then cleared and nothing is
					// cached, so the next getView tries again.
					t.printStackTrace();
				}
				if (bm != null) {
					m_bitmaps.put(url, new SoftReference<Bitmap>(bm));
					imageView.setImageBitmap(bm);
				}
				else
					imageView.setImageBitmap(null);
			}
			else	
				imageView.setImageBitmap(bm);
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
        }
		
		// Layout and styling run even if decoding ran out of memory, so every returned view is a
		// fixed nsize-square cell.
		imageView.setLayoutParams(new Gallery.LayoutParams(nsize, nsize));
		imageView.setBackgroundResource(m_galleryItemBackground);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setFadingEdgeLength(0);
		imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
