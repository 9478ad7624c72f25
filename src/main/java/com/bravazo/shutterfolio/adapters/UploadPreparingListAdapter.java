/*
 * Backs a list of pending uploads, where each entry is a content Uri held as a Parcelable and
 * paired through a map with an UploadData record holding the target album id, its title and the
 * byte size. The constructor fetches the albums and drops those that isOtherAlbum flags. Unless a
 * map is passed in, it builds one record per Uri, defaulting to the album last stored in
 * preferences for the current user, or else to the first album. Selection is kept as a set of list
 * positions that getView, removeSelected and getSelectedData read. getView decodes a thumbnail
 * once per Uri and caches it, using the static bitmap helpers at the end.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.operations.SmugUploadOperations;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UploadPreparingListAdapter extends BaseAdapter {

	private Activity m_parent = null;
	private SmugMug m_smugMug = null;
	/**
	 * Filtered album list; it becomes an empty array if fetching fails, in which case new records
	 * get a null album id and an empty title.
	 */
	private SmugAlbum[] m_albums = null;
	private List<Parcelable> m_urls = null;
	private boolean m_select = false;
	/**
	 * Keys are positions into m_urls and the values are always null, so only the presence of a key
	 * matters.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	private NumberFormat m_formatter = DecimalFormat.getInstance();
	/**
	 * Soft references let the VM reclaim thumbnails under memory pressure; getView decodes again
	 * when a reference has been cleared.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();
	/**
	 * Keyed by the same Parcelable objects that m_urls holds, so lookups depend on Uri equality.
	 */
	private HashMap<Parcelable, UploadData> m_uploadData = null;
	    private static final int MINI_KIND_HEIGHT = 384;
	    private static final int MINI_KIND_WIDTH = 512;
	    /**
	     * Divisor for the size label: 1536 bytes shows as "1.5" and 2048 as "2", since the
	     * formatter keeps at most two fraction digits.
	     */
	    private static final long KB = 1024;

	/**
	 * A non-null uploadData map is used as it is, and no album defaults or sizes are recomputed.
	 * Every element of urls must be a Uri, because each is cast to one.
	 */
	public UploadPreparingListAdapter(Activity parent, SmugMug smugMug, List<Parcelable> urls, HashMap<Parcelable, UploadData> uploadData, boolean select) {
		m_parent = parent;
		m_smugMug = smugMug;
		m_urls = urls;
		m_select = select;
		m_uploadData = uploadData;
		m_formatter.setMaximumFractionDigits(2);
		try {
			m_albums = m_smugMug.getAlbums(m_parent, 0, false);
			List<SmugAlbum> l = new ArrayList<SmugAlbum>();
			for (SmugAlbum smugAlbum : m_albums) {
				if (!SmugAlbumOperations.isOtherAlbum(smugAlbum))
					l.add(smugAlbum);
			}
			m_albums = new SmugAlbum[l.size()];
			l.toArray(m_albums);
		} catch (UserException e) {
			// On a UserException the error is shown and the adapter continues with no albums.
			Constants.showError(parent, e.getResourceText(), Constants.DURATION_ERROR);
			m_albums = new SmugAlbum[0];
		}

		if (m_uploadData == null) {
			m_uploadData = new HashMap<Parcelable, UploadData>();
			String newAlbumId = null;
			String newAlbumTitle = "";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);	
			String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null)
				currentUser = "";
			// The preference key is "UploadGallery" followed by the current user name, or just
			// "UploadGallery" when no user is stored.
			String lastUsedAlbumId = prefs.getString("UploadGallery" + currentUser, null);
			// A stored id counts only if it still matches a filtered album; otherwise the code
			// falls back to the first album below.
			if (lastUsedAlbumId != null) {
				if (m_albums.length > 0) {
					for (SmugAlbum smugAlbum : m_albums) {
						if (lastUsedAlbumId.equals(smugAlbum.get("id"))) {
							newAlbumId = lastUsedAlbumId;
							newAlbumTitle = (String)smugAlbum.get("Title");
							break;
						}
					}
				}
			}
			if (newAlbumId == null && m_albums.length > 0) {
				newAlbumId = (String)m_albums[0].get("id");
				newAlbumTitle = (String)m_albums[0].get("Title");
			}
			for (Parcelable parcelable : m_urls) {
				UploadData ud = new UploadData();
				m_uploadData.put(parcelable, ud);
				ud.m_url = ((Uri)parcelable).toString();
				ud.m_album = newAlbumId;
				ud.m_albumTitle = newAlbumTitle;
				try {
					// The size is the asset descriptor length, which may be
					// AssetFileDescriptor.UNKNOWN_LENGTH (-1); getView shows a blank size for any
					// value that is not positive. Failures are logged and leave m_size unset.
					AssetFileDescriptor fd = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(ud.m_url), "r");
					if (fd != null) {
						ud.m_size = fd.getLength();
						fd.close();
					}
				} catch (Throwable t) {
					SmugMug.log("Exception", t);
				}
			}
		}
	}
	
	public UploadPreparingListAdapter(Activity parent, SmugMug smugMug, List<Parcelable> urls) {
		this(parent, smugMug, urls, null, false);
	}
	
	public HashMap<Parcelable, UploadData> getUploadData() {
		return m_uploadData;
	}
	
	/**
	 * Returns records in list order; a Uri with no record in the map yields a null slot.
	 */
	public ArrayList<UploadData> prepareUploadData() {
		ArrayList<UploadData> uds = new ArrayList<UploadData>(m_urls.size());
		for (Parcelable url : m_urls) {
			uds.add(m_uploadData.get(url));
		}
		return uds;
	}

	/**
	 * Repeats the constructor's default-album choice on every call, so a preference change made
	 * since construction is picked up for the new entry.
	 */
	public void addUrl(Parcelable parcelable) {
		m_urls.add(parcelable);
		String newAlbumId = null;
		String newAlbumTitle = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);	
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			currentUser = "";
		String lastUsedAlbumId = prefs.getString("UploadGallery" + currentUser, null);
		if (lastUsedAlbumId != null) {
			if (m_albums.length > 0) {
				for (SmugAlbum smugAlbum : m_albums) {
					if (lastUsedAlbumId.equals(smugAlbum.get("id"))) {
						newAlbumId = lastUsedAlbumId;
						newAlbumTitle = (String)smugAlbum.get("Title");
						break;
					}
				}
			}
		}
		if (newAlbumId == null && m_albums.length > 0) {
			newAlbumId = (String)m_albums[0].get("id");
			newAlbumTitle = (String)m_albums[0].get("Title");
		}
		UploadData ud = new UploadData();
		m_uploadData.put(parcelable, ud);
		ud.m_url = ((Uri)parcelable).toString();
		ud.m_album = newAlbumId;
		ud.m_albumTitle = newAlbumTitle;
		try {
			AssetFileDescriptor fd = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(ud.m_url), "r");
			if (fd != null) {
				ud.m_size = fd.getLength();
				fd.close();
			}
		} catch (Throwable t) {
			SmugMug.log("Exception", t);
		}
	}

	/**
	 * Appends the Uris without creating UploadData records, so their rows show no album or size
	 * text.
	 */
	public void addUrl(List<Parcelable> urls) {
		m_urls.addAll(urls);
	}

	public List<Parcelable> getUrls() {
		return m_urls;
	}

	@Override
	public int getCount() {
		return m_urls.size();
	}

	@Override
	public Object getItem(int position) {
		return m_urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the Uri hash, so equal Uris get equal ids.
		return m_urls.get(position).hashCode();
	}

	public boolean isMultiple() {
		return m_select;
	}

	public void selectAll() {
		for (int n = 0; n  < m_urls.size(); n++)
			m_selections.put(n, null);
	}

	public void deselectAll() {
		m_selections.clear();
	}

	/**
	 * Adds position n if it is absent and removes it if present.
	 */
	public void toggleSelection(int n) {
		if (m_selections.containsKey(n))
			m_selections.remove(n);
		else
			m_selections.put(n, null);
	}

	/**
	 * Rebuilds the list from the positions that are not selected. For example, with three entries
	 * and position 1 selected, entries 0 and 2 remain.
	 */
	public void removeSelected() {
		ArrayList<Parcelable> newList = new ArrayList<Parcelable>();
		int cnt = 0;
		for (Parcelable uri : m_urls) {
			if (!m_selections.containsKey(cnt)) {
				newList.add(uri);
			}
			cnt++;
		}
		m_urls = newList;
	}
		
	/**
	 * Results follow HashMap key order rather than list order, and each key must still be a valid
	 * index into m_urls.
	 */
	public ArrayList<UploadData> getSelectedData() {
		Iterator<Integer> ikeys = m_selections.keySet().iterator();
		ArrayList<UploadData> selections = new ArrayList<UploadData>(m_selections.size());
		while (ikeys.hasNext()) {
			int n = ikeys.next();
			Parcelable uri = m_urls.get(n);
			selections.add(m_uploadData.get(uri));
		}
		return selections;
	}

	public int getSelectedCount() {
		return m_selections.size();
	}

	/**
	 * Reuses convertView when given. The row view's id is set to its position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Uri uri = (Uri)m_urls.get(position);
		View view = null;
		
		if (convertView != null)
			view = convertView;
		else {
			LayoutInflater vi  = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.uploaditem, null);
		}
		view.setId(position);
		CheckBox check = (CheckBox)view.findViewById(R.id.check);
		if (!m_select)
			check.setVisibility(View.GONE);
		else {
			check.setChecked(m_selections.containsKey(position));
			// The checkbox only mirrors m_selections; making it non-clickable and non-focusable
			// leaves row clicks to the list.
			check.setClickable(false);
			check.setFocusable(false);
		}
		ImageView image = (ImageView)view.findViewById(R.id.image);
		SoftReference<Bitmap> bref = m_bitmaps.get(uri);
		Bitmap b = null;
		if (bref != null)
			b = bref.get();
		try {
			if (b == null) {
				Bitmap bm = null;
				
				try {
					// Video Uris are recognised by the "/video/media/" path, and their last
					// segment is parsed as the media id.
					if (uri.toString().indexOf("/video/media/") != -1) {
			            bm = loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()));
			            if (bm != null) {
			            	// draw the video icon centered over the thumbnail
			            	Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			            	Bitmap outputBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), conf);
			            	Canvas canvas = new Canvas(outputBitmap);
			            	Bitmap video = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
			            	// The icon's 36-pixel square is placed at width/2-18 on both axes. For
			            	// example, with a width of 96 it is drawn in Rect(30,30,66,66), so it
			            	// is vertically centred only when the thumbnail is square.
			            	int start = bm.getWidth() / 2 - 18;
			            	int end = start + 36;
			            	canvas.drawBitmap(bm, 0, 0, null);
			            	canvas.drawBitmap(video, null, new Rect(start, start, end, end), new Paint());
			            	bm = outputBitmap;
			            }
			            else
			            	bm = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
					}
					else {
						WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dis = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(dis);
						// The target edge is 100 dp converted to pixels for this screen.
						int size = SDKHelper.scaleToDPI(m_parent, 100);
						// Uris that are not MediaStore image content are decoded from a file
						// descriptor, with the resolved path used to read EXIF orientation.
						// MediaStore image Uris use the stored thumbnail by id.
						if (!uri.toString().startsWith("content:/") || !uri.toString().contains("images/media")) {
							String filePath = SDKHelper.getRealPathFromURI(m_parent, uri);
							bm = loadResizedBitmap(m_parent.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor(), size, size, false, filePath);
						}
						else
							bm = loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()), size, size, false);
					}
				} catch (Throwable e) {
					// Any decoding failure leaves bm null, so the image is cleared below.
					e.printStackTrace();
				}
				if (bm != null) {
					// Corners are rounded before caching, so a cache hit needs no further
					// processing.
					bm = SmugMug.getRoundedCornerBitmap(m_parent, bm, true);
					m_bitmaps.put(uri, new SoftReference<Bitmap>(bm));
					image.setImageBitmap(bm);
				}
				else {
					image.setImageBitmap(null);
				}
			}
			else
				image.setImageBitmap(b);
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		TextView gallery = (TextView)view.findViewById(R.id.gallery);
		gallery.setTextSize(16);
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setTextSize(14);
		TextView keywords = (TextView)view.findViewById(R.id.keywords);
		keywords.setTextSize(12);
		keywords.setVisibility(View.GONE);
		TextView size = (TextView)view.findViewById(R.id.size);
		size.setTextSize(12);
		UploadData ud = m_uploadData.get(uri);
		if (ud != null) {
			if (ud.m_albumTitle != null)
				gallery.setText("Album: " + ud.m_albumTitle);
			else
				gallery.setText("No Album");
			try {
				// The caption is the file name of the resolved path, and it is blank if resolving
				// fails.
				File f = new File(SmugUploadOperations.getRealPathFromURI(m_parent, Uri.parse(ud.m_url)));
				caption.setText(f.getName());
			} catch (Throwable t) {
				SmugMug.log("", t);
				caption.setText("");
			}
			if (ud.m_size > 0)
				size.setText(m_formatter.format(ud.m_size / (float)KB) + " KB");
			else
				size.setText("");
		}
		return view;
	}

	/**
	 * Fetches the MINI_KIND image thumbnail and rotates it by the ORIENTATION column. If there is
	 * none, it tries a video thumbnail with the same id and returns it without rotation.
	 */
	public static Bitmap loadResizedBitmap(ContentResolver resolver, long photoId, int width, int height, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap thumbnail = android.provider.MediaStore.Images.Thumbnails.getThumbnail(resolver, photoId, android.provider.MediaStore.Images.Thumbnails.MINI_KIND, options);
        if (thumbnail == null)
        	return android.provider.MediaStore.Video.Thumbnails.getThumbnail(resolver, photoId, android.provider.MediaStore.Video.Thumbnails.MINI_KIND, options);
        return rotateBitmap(thumbnail, getOrientation(resolver, photoId));
    }
    
	/**
	 * Decodes in two passes, bounds first and then pixels. The sample size is the smallest integer
	 * at which both edges fit: 4000x3000 into 300x300 gives 14, since 4000/13 is 307. The decoded
	 * result is then scaled so that its longer edge equals the target, for example 500x375 becomes
	 * 300x225.
	 */
	public static Bitmap loadResizedBitmap(FileDescriptor fd, int width, int height, boolean crop, String fileName) {
		Bitmap ret = null;
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, bo);
        // Unreadable or non-image data yields null here, before any pixels are decoded.
        if (bo.outHeight <= 0 || bo.outWidth <= 0)
        	return ret;
        bo.inJustDecodeBounds = false;
        int scale = 1;
        while (true) {
            if (bo.outWidth / scale <= width && bo.outHeight / scale <= height)
                break;
            scale++;
        }
        bo.inSampleSize = scale;
        ret = BitmapFactory.decodeFileDescriptor(fd, null, bo);
        if (ret == null)
        	return ret;
        int newWidth = ret.getWidth();
        int newHeight = ret.getHeight();
        if (newWidth > newHeight) {
        	newHeight = (int)(newHeight * (width / (float)newWidth));
        	newWidth = width;
        }
        else {
        	newWidth = (int)(newWidth * (height / (float)newHeight));
        	newHeight = height;
        }
        ret = Bitmap.createScaledBitmap(ret, newWidth, newHeight, false);
		// EXIF orientation codes 3, 6 and 8 map to rotations of 180, 90 and 270 degrees; any other
		// code leaves the bitmap unrotated.
		String orientation = SDKHelper.getPhotoOrientation(fileName);
		if (orientation != null) {
			try {
				int o = Integer.valueOf(orientation);
				int or = 0;
				if (o == 3)
					or = 180;
				else if (o == 8)
					or = 270;
				else if (o == 6)
					or = 90;
				if (or != 0) {
	                Matrix matrix = new Matrix();
	                matrix.postRotate(or);
	                ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
				}
			} catch (Throwable t) {
				SmugMug.log("", t);
			}
		}

		return ret;
    }

	/**
	 * Looks up MICRO_KIND and Video.Thumbnails.getThumbnail by reflection; any failure is logged
	 * and null is returned.
	 */
	public static Bitmap loadVideoBitmap(ContentResolver resolver, long videoId) {
		Bitmap ret = null;
		try {
			Class clz = Class.forName("android.provider.MediaStore$Video$Thumbnails");
			Field f = clz.getField("MICRO_KIND");
			Integer micro = (Integer)f.get(null);
			
			Method  method = clz.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
			ret = (Bitmap)method.invoke(clz, resolver, videoId, micro, new BitmapFactory.Options());
		}
		catch (Throwable ex) {
			SmugMug.log("", ex);
		}
		
		return ret;
	}
	
    /**
     * Reads the ORIENTATION column for the given image id from external storage. It returns 0 when
     * the query returns no cursor or does not return exactly one row.
     */
    public static int getOrientation(ContentResolver resolver, long imageId) {
    	int ret = 0;
    	Cursor cursor = resolver.query(Uri.parse("content://media/external/images/media/" + imageId), new String[]{
                MediaStore.Images.ImageColumns.ORIENTATION,
        }, null, null, null);
        if (cursor == null) {
        	return ret;
        }
        try {
        	if (cursor.getCount() != 1) {
        		return ret;
        	}

        	cursor.moveToFirst();
        	return cursor.getInt(0);
        } finally {
        	cursor.close();
        }
    }

    /**
     * A null bitmap gives null, and orientation 0 returns the same instance; otherwise a new,
     * rotated bitmap is created.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
    	Bitmap ret = null;
    	if (bitmap == null) {
            ret = null;
        }
    	else {
    		if (orientation != 0) {
	            // Initialize the Matrix
	            Matrix matrix = new Matrix();
	
	            // Apply rotation based upon the orientation of the image
	            matrix.postRotate(orientation);
	
	            // Create a new bitmap from the original using the matrix to modify it
	            ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    		}
    		else
    			ret = bitmap;
        }
    	return ret;
    }
    
    /**
     * Returns the id of the first external video row, or -1 if there is none. A null cursor throws
     * on getCount, which ends in the catch block and also gives -1.
     */
    public static int getVideoId(Activity activity) {
    	try {
    		String[] projection = { MediaStore.Video.Media._ID };
    		Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
    		int count = cursor.getCount();
    		if (count > 0) {
    			int idx = cursor.getColumnIndex(MediaStore.Video.Media._ID);
    			cursor.moveToFirst();
    			int realId = cursor.getInt(idx);
    			cursor.close();
    			return realId;
    		}
    		cursor.close();
        }
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
        return -1;
    }
}
