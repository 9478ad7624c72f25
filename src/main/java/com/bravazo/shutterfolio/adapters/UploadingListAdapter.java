/*
 * Backs a list of queued uploads, where each row shows a thumbnail, the file name, the size in KB,
 * a cancel button, and a status line with a progress bar. getView binds a row to one UploadData by
 * storing that data as the view's tag. It also registers a listener that refreshes the whole list
 * on the UI thread whenever that item changes, which runs getView again. handleStatus only touches
 * a view whose tag still equals the item, so a row rebound to other data is left alone. Decoded
 * thumbnails are cached per URI through soft references and are decoded again after the garbage
 * collector clears them.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.UploadListener;
import com.bravazo.shutterfolio.UploadingActivity;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.operations.SmugUploadOperations;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingListAdapter extends BaseAdapter {
	private static final long KB = 1024;
	private UploadingActivity m_parent = null;
	private NumberFormat m_formatter = DecimalFormat.getInstance();
	private List<UploadData> m_uploadData = null;
	/**
	 * Last view handed out for each position, held softly so it can still be collected; getView
	 * uses it to clear that view's tag before binding the position again.
	 */
	private Map<Integer, SoftReference<View>> m_viewMap = new HashMap<Integer, SoftReference<View>>();
	/**
	 * Rounded thumbnails keyed by parsed URI; an entry whose soft reference has been cleared
	 * counts as a miss and triggers a fresh decode.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

	public UploadingListAdapter(UploadingActivity parent, List<UploadData> uploadData) {
		super();
		m_parent = parent;
		m_uploadData = uploadData;
		// Limits sizes to at most two decimals, so 1536 bytes is shown as "1.5 KB".
		m_formatter.setMaximumFractionDigits(2);
	}

	@Override
	public int getCount() {
		return m_uploadData.size();
	}

	@Override
	public Object getItem(int item) {
		return m_uploadData.get(item);
	}

	@Override
	public long getItemId(int item) {
		// The id is UploadData.hashCode, which is the URL's hash, so two items with the same URL
		// get the same id.
		return m_uploadData.get(item).hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final UploadData data = m_uploadData.get(position);

		// The tag is cleared on the view that last showed this position, so handleStatus's tag
		// check fails for it if it now holds another row.
		SoftReference<View> oldView = m_viewMap.get(position);
		if (oldView != null && oldView.get() != null) {
			oldView.get().setTag(null);
		}
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) m_parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.uploadingitem, null);
		}
		v.setId(position);
		v.setTag(data);
		m_viewMap.put(position, new SoftReference<View>(v));

		// Thumbnails are cached per URI in m_bitmaps
		ImageView image = (ImageView) v.findViewById(R.id.image);

		final Uri url = Uri.parse(data.m_url);
		SoftReference<Bitmap> bref = m_bitmaps.get(url);
		Bitmap bm = null;
		if (bref != null)
			bm = bref.get();

		try {
			if (bm != null) {
				image.setImageBitmap(bm);
			} else {
				try {
					// Video media-store URIs are recognised by their path, and the last segment is
					// parsed as a numeric id; a non-numeric segment throws and is caught below,
					// leaving no thumbnail.
					if (url.toString().indexOf("/video/media/") != -1) {
						bm = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(url.getLastPathSegment()));
						if (bm != null) {
							Bitmap nb = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(nb);
							Bitmap videoIcon = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
							// Places a 36-pixel icon using the width for both axes: width 100
							// gives start 32 and a box from 32 to 68 on x and y. It is centred
							// vertically only when the frame is square.
							int start = (bm.getWidth() / 2) - (18);
							c.drawBitmap(bm, 0, 0, null);
							c.drawBitmap(videoIcon, null, new Rect(start, start, start + 36, start + 36), new Paint());
							bm = nb;
						} else { // there is video but we cant find out what it is
							// When no frame can be read, the plain video icon becomes the
							// thumbnail.
							bm = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
						}
					} else {
						WindowManager windowManager = (WindowManager) m_parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dis = new DisplayMetrics();
						windowManager.getDefaultDisplay().getMetrics(dis);
						// The thumbnail edge is 100 scaled to the screen density and is used for
						// both the width and height limits.
						int width = SDKHelper.scaleToDPI(m_parent.getActivity(), 100);
						// Media-store image URIs are loaded by numeric id; any other URI is opened
						// read-only as a file descriptor, and its resolved file path is passed
						// along.
						if (url.toString().startsWith("content:/") && url.toString().contains("images/media")) {
							bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(url.getLastPathSegment()), width, width, false);
						} else {
							final String filePath = SDKHelper.getRealPathFromURI(m_parent.getActivity(), url);
							bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver().openFileDescriptor(url, "r").getFileDescriptor(), width, width, false, filePath);
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				// Only a successful decode is rounded and cached; a failure stores nothing, so the
				// next getView tries again.
				if (bm != null) {
					bm = SmugMug.getRoundedCornerBitmap(m_parent.getActivity(), bm, true);
					m_bitmaps.put(url, new SoftReference<Bitmap>(bm));
					image.setImageBitmap(bm);
				} else {
					image.setImageBitmap(null);
				}
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();

		} catch (Throwable t) {
			t.printStackTrace();
		}

		ImageButton button = (ImageButton) v.findViewById(R.id.cancelitem);
		button.setImageResource(android.R.drawable.ic_delete);
		// The listener captures this call's data and is replaced on each bind, so a reused view
		// cancels the item it currently shows.
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_parent.cancel(data);
			}
		});

		TextView caption = (TextView) v.findViewById(R.id.caption);
		caption.setTextSize(14);

		TextView keywords = (TextView) v.findViewById(R.id.keywords);
		keywords.setTextSize(14);
		keywords.setVisibility(View.GONE);

		TextView size = (TextView) v.findViewById(R.id.size);
		size.setTextSize(12);

		final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
		// Reset before handleStatus, which sets the real value only for items that are uploading.
		progress.setProgress(0);

		handleStatus(v, data, false);
		// Each bind registers a listener for this item with the parent. A change is posted through
		// runOnUiThread, so the adapter refresh always runs on the UI thread, whatever thread
		// reports it.
		m_parent.setStatusListener(data, new UploadListener() {

			@Override
			public void changed(UploadData data) {
				m_parent.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});

		if (data != null) {
			try {
				// The caption is the name of the resolved file; if resolving fails the error is
				// logged and the caption keeps whatever text the reused view had.
				File f = new File(SmugUploadOperations.getRealPathFromURI(m_parent.getActivity(), Uri.parse(data.m_url)));
				caption.setText(f.getName());
			} catch (Throwable t) {
				SmugMug.log("", t);
			}
			// A size of zero or less shows an empty label instead of "0 KB".
			if (data.m_size > 0) {
				size.setText(m_formatter.format((float) data.m_size / (float) KB) + " KB");
			} else {
				size.setText("");
			}
		}

		return v;
	}

	/**
	 * Updates the status label, progress bar, check mark and cancel button for one item, but only
	 * when the view's tag equals the data (same URL). Besides drawing, it writes back to the item:
	 * complete and failed force m_progress to 100, and m_activity is set to the parent fragment
	 * while uploading and cleared on complete, failed or stop. New and unknown states keep the
	 * cancel button visible.
	 */
	public void handleStatus(View v, final UploadData data, boolean notify) {
		if (data.equals(v.getTag())) {
			ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
            ImageButton button = (ImageButton) v.findViewById(R.id.cancelitem);
            TextView gallery = (TextView) v.findViewById(R.id.gallery);
            ImageView image = (ImageView) v.findViewById(R.id.check);
            gallery.setTextSize(12.5f);
            if (data.m_status == UploadData.STATE_COMPLETE) {
                button.setVisibility(View.GONE);
                gallery.setText("Upload complete");
                progress.setVisibility(View.GONE);
                data.m_progress = 100;
                data.m_activity = null;
                image.setImageResource(R.drawable.btn_check_buttonless_on);
                image.setVisibility(View.VISIBLE);
            } else if (data.m_status == UploadData.STATE_FAILED) {
                button.setVisibility(View.GONE);
                gallery.setText("Failed");
                data.m_progress = 100;
                data.m_activity = null;
                progress.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
            } else if (data.m_status == UploadData.STATE_NEW) {
                button.setVisibility(View.VISIBLE);
                gallery.setText("Waiting to upload");
                progress.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
            } else if (data.m_status == UploadData.STATE_UPLOADING) {
                button.setVisibility(View.GONE);
                gallery.setText("Uploading...");
                data.m_activity = m_parent;
                progress.setProgress(data.m_progress);
                progress.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else if (data.m_status == UploadData.STATE_STOP) {
                button.setVisibility(View.GONE);
                gallery.setText("Stopping upload...");
                progress.setVisibility(View.GONE);
                data.m_activity = null;
                image.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                gallery.setText("Unknown...");
                progress.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
            }
		}
	}
}
