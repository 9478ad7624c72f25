/*
 * Loads one bitmap for an ImageView on behalf of an owner task and then shows it in that view.
 * Cancellation is always read from m_parent, not from this object. doInBackground turns a
 * placeholder image (id "0") into the real album entry and stores it in the slideshow pager
 * adapter. It marks MP4 items for video controls, then fetches the bitmap of the requested type
 * and size through SmugMug.getImage. onPostExecute touches views, so it belongs on the UI thread.
 * It fits and rotates the bitmap, toggles the ViewHolder's text, progress, video and rating views,
 * and lets a GalleryActivity carry on with slideshow downloads.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.ViewHolder;
import com.bravazo.shutterfolio.ZoomImageView;
import com.bravazo.shutterfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.util.List;

public class CommonGetImageAsyncTask {
	private ICancelTask m_parent = null;
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private ImageView m_view = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private String m_type = null;
	private UserException m_exception = null;
	private int m_size = -1;
	private boolean m_createVideoControls = false;

	public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage smugImage, String type, int size) {
		m_parent = parent;
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_view = view;
		m_image = smugImage;
		m_type = type;
		m_size = size;
		// With no album passed in, the image's own "album" entry supplies it, because the album's
		// "URL" and "id" are needed later.
		if (m_album == null)
			m_album = (SmugAlbum) m_image.get("album");
	}
	protected Bitmap doInBackground(Object... params) {
		try {
			if (!m_parent.isCancelled()) {
				// A placeholder keeps two positions: "aindex" picks the image in the album list,
				// and "tindex" is the slot in the pager adapter that gets the loaded image.
				if ("0".equals(m_image.get("id"))) {
					int index = ((Integer)m_image.get("tindex")).intValue();
					int albumIndex = ((Integer)m_image.get("aindex")).intValue();
					List<SmugImage> images;
					if (!m_album.isContact())
						images = ((GalleryActivity)m_activity).getSmugMug().getImages(m_activity, m_album, 0, false, (String)m_album.get("URL"));
					else
						images = ((GalleryActivity)m_activity).getSmugMug().getContactImages(m_activity, m_album, false, false);
					// An index past the end falls back to the last image, so aindex 12 with 10
					// images picks index 9. An empty list makes get(-1) throw, and this ends up as
					// the unexpected-error message.
					if (albumIndex < images.size())
						m_image = images.get(albumIndex);
					else {
						SmugMug.log("Error albumIndex exceeded size: " + images.size());
						m_image = images.get(images.size() - 1);
					}
					
					String format = (String)m_image.get("Format");
					if ("MP4".equals(format)) {
						// Only a flag is set here, because the video control is built in
						// onPostExecute, where views may be changed.
						m_createVideoControls = true;
					}
						
					((SlideshowGalleryPagerAdapter)((GalleryActivity)m_activity).getGallery().getAdapter()).setImage(index, m_image);
				}

				String url = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
				
				// The view's tag must be a ViewHolder, since its text view is handed to getImage.
				return m_smugMug.getImage(m_activity, m_activity, m_parent, ((ViewHolder)m_view.getTag()).m_textView, (String)m_album.get("id"), m_image, m_type, url, false, m_size);
			}
		}
		catch (UserException e) {
			m_exception = e;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}

		return null;
	}

	protected void onPostExecute(Bitmap bm) {
		if (!m_parent.isCancelled() && m_view != null) {
			// This branch runs when there is a bitmap or no error. A null bitmap with no error
			// reaches the thumb_error message below, and an error with no bitmap shows the
			// exception text in the else branch.
			if (bm != null || m_exception == null) {
				if (!m_parent.isCancelled()) {
					if (bm != null && !bm.isRecycled()) {
						ViewHolder vh;
						int rotate = 0;
						if (m_activity instanceof GalleryActivity) {
							if (m_createVideoControls) {
								// The video control is added to the image view's parent, which
								// must be a FrameLayout. It stays hidden until the bitmap is in
								// place, and it is kept in both the text view's tag and the
								// ViewHolder.
								View videoView = ((GalleryActivity)m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
								((FrameLayout)m_view.getParent()).addView(videoView);
								videoView.setVisibility(View.GONE);
								((ViewHolder)m_view.getTag()).m_textView.setTag(videoView);
								
								((ViewHolder)m_view.getTag()).m_video = videoView;
								
							}
							// With auto-rotate off, the bitmap is turned to match the screen. A
							// 1080x1920 portrait display with a 4000x3000 photo gives 90, and a
							// landscape display with a portrait photo gives 270. Matching shapes
							// keep 0.
							if (PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("autoRotate", true) == false) {
								WindowManager windowManager = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
		
								DisplayMetrics dis = new DisplayMetrics();
								windowManager.getDefaultDisplay().getMetrics(dis);
								if (dis.heightPixels > dis.widthPixels && bm.getWidth() > bm.getHeight()) {
									// portrait mode
									rotate = 90;
								}	
								else if (dis.widthPixels > dis.heightPixels && bm.getHeight() > bm.getWidth()) {
									// landscape mode
									rotate = 270;
								}
							}
						}
						if (m_view instanceof ZoomImageView) {
							int width = m_view.getWidth();
							int height = m_view.getHeight();
							// A side under 100 px is taken to mean the view has no usable size
							// yet, so the display size is used instead.
							if (width < 100 || height < 100) {
								WindowManager windowManager = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
	
								DisplayMetrics dis = new DisplayMetrics();
								windowManager.getDefaultDisplay().getMetrics(dis);
	
								width = dis.widthPixels;
								height = dis.heightPixels;
								// On Android TV, the gallery layout's drawing rect replaces the
								// display size, but only when it is wider than 100 px.
								if (SDKHelper.isAndroidTV(m_activity)) {
									Rect r = new Rect();
									m_activity.findViewById(R.id.gallerylayout).getDrawingRect(r);
									if (r.width() > 100) {
										width = r.width();
										height = r.height();
									}
								}
								else {
									// If the display metrics and the gallery layout disagree on
									// orientation, width and height swap. For example, metrics of
									// 1920x1080 with a layout taller than it is wide give
									// 1080x1920. Any failure keeps the display size.
									try {
										Rect r = new Rect();
										m_activity.findViewById(R.id.gallerylayout).getDrawingRect(r);
										boolean screenLand = false;
										if (r.width() > r.height()) {
											screenLand = true;
										}
										boolean displayLand = false;
										if (width > height)
											displayLand = true;
										if (displayLand != screenLand) {
											width = dis.heightPixels;
											height = dis.widthPixels;
										}
									}
									catch (Throwable t) {
		
									}
									
								}
								// && binds before ||, so the soft-button height is added on KitKat
								// or later when the device is not Amazon, or on any Fire OS 5
								// device.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Constants.AMAZON_DEVICE || Constants.AMAZON_DEVICE_FIREOS5)
									height += SDKHelper.getSoftButtonsHeight(m_activity);
							}
							((ZoomImageView)m_view).setImage(m_activity, bm, width, height, rotate);
						}
						else {
							m_view.setImageBitmap(bm);
						}
						vh = (ViewHolder)m_view.getTag();
						vh.m_textView.setVisibility(View.GONE);
						if (vh.m_progress != null) {
							vh.m_progress.setVisibility(View.GONE);
						}
						m_view.setVisibility(View.VISIBLE);
						
						// MP4 items show the video control over the image, and others hide any
						// video control the holder carries.
						String format = (String)m_image.get("Format");
						if ("MP4".equals(format)) {
							vh.m_video.setVisibility(View.VISIBLE);
						}
						else {
							if (vh.m_video != null)
								vh.m_video.setVisibility(View.GONE);
						}
							
						// The rating bar appears only for a rating above zero.
						if (vh.m_ratingBar != null && vh.m_ratingBar.getRating() > 0)
							vh.m_ratingBar.setVisibility(View.VISIBLE);
	
					}
					else {
						// A null or recycled bitmap is never set on the view. The thumb_error text
						// takes its place.
						SmugMug.log("doPostExecute is setting a null or recycled bitmap!!!");
						((ViewHolder)m_view.getTag()).m_textView.setText(R.string.thumb_error);
						((ViewHolder)m_view.getTag()).m_textView.setVisibility(View.VISIBLE);
						if (((ViewHolder)m_view.getTag()).m_progress != null) {
							((ViewHolder)m_view.getTag()).m_progress.setVisibility(View.GONE);
						}
					}
				}
			}
			else {
				((ViewHolder)m_view.getTag()).m_textView.setText(m_exception.getResourceText());
				View v = ((ViewHolder)m_view.getTag()).m_progress;
				if (v != null)
					v.setVisibility(View.GONE);
			}
			// The slideshow download continues after success or error. The else-if below does the
			// same when there is no view.
			if (m_activity instanceof GalleryActivity) {
				((GalleryActivity)m_activity).downloadForSlideShow(m_image);
			}
		}
		else if (!m_parent.isCancelled() && m_activity instanceof GalleryActivity) {
			((GalleryActivity)m_activity).downloadForSlideShow(m_image);
		}
	}
}
