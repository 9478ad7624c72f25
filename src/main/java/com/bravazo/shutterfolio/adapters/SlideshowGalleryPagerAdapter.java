/*
 * Builds a slideshow pager whose pages are shuffled placeholder images drawn from several albums,
 * so a later step can replace each placeholder with a real image. The constructor reads a
 * per-album image count from the default shared preferences. It makes two passes over the albums:
 * the first totals the counts, and the second assigns each image a slot in a random permutation.
 * mAlbumMap keeps the album for each slot so callers can find it later with getAlbumForPosition.
 * If nothing qualifies, a dialog closes the parent activity.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.GalleryActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter {
	Map<Integer, SmugAlbum> mAlbumMap = new HashMap<Integer, SmugAlbum>();

	public SlideshowGalleryPagerAdapter(GalleryActivity parent, final SmugAlbum[] albums) {
		super(parent, new ArrayList<SmugImage>());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);

		int total = 0;
		for (SmugAlbum album : albums) {
			// Albums with no stored count read as -1 and are skipped; "other" albums are excluded
			// from the total.
			Integer count = prefs.getInt("a_" + album.get("id"), -1);
			if (count != null && count > 0) {
				if (!SmugAlbumOperations.isOtherAlbum(album)) {
					total += count.intValue();
				} else {
					SmugMug.log("skipping album in slideshow: " + album.get("Title"));
				}
			}
		}
		// The shuffled list is a random permutation of 0..total-1; for example, with counts 2 and
		// 3 it might be [3,0,4,1,2].
		List<Integer> indexList = new ArrayList<Integer>(total);
		for (int i = 0; i < total; ++i) {
			indexList.add(i);
		}
		Collections.shuffle(indexList);
		SmugImage[] images = new SmugImage[total];
		total = 0;
		// This pass must apply the same filters as the first, so that exactly total slots are
		// consumed. With [3,0,4,1,2], the first album fills slots 3 and 0 and the second fills 4,
		// 1 and 2.
		for (SmugAlbum album : albums) {
			Integer count = prefs.getInt("a_" + album.get("id"), -1);
			if (count != null && count > 0) {
				if (!SmugAlbumOperations.isOtherAlbum(album)) {
					for (int i = 0; i < count; ++i) {
						int index = indexList.get(total);
						mAlbumMap.put(index, album);
						SmugImage image = new SmugImage();
						// Each placeholder has id "0". It records its slot as tindex and its
						// position within its album as aindex.
						image.put("id", "0");
						image.put("tindex", index);
						image.put("aindex", i);
						images[index] = image;
						++total;
					}
				}
			}
		}
		// The dialog's OK button finishes the activity; the empty list is still installed below.
		if (images.length == 0) {
			new MaterialDialog.Builder(mParent).title("Slideshow").content("No albums containing photos were found. Please visit albums with photos or do an auto download before starting this slideshow.").positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
					SlideshowGalleryPagerAdapter.this.mParent.finish();
				}
			}).show();
		}
		mListAdapter.setImages(Arrays.asList(images));
	}

	@Override
	public int getCount() {
		return mListAdapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	public SmugAlbum getAlbumForPosition(int position) {
		return mAlbumMap.get(position);
	}
	
	/**
	 * Replaces the entry at a pager position, such as a placeholder built by the constructor, in
	 * the list adapter's image list.
	 */
	public void setImage(int position, SmugImage image) {
		mListAdapter.getImages().set(position, image);
	}
}
