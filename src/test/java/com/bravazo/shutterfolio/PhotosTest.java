package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;

import com.bravazo.shutterfolio.data.SmugImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ServiceTestBase {

	@Test
	public void albumShowsItsThumbnails() {
		ThumbnailActivity thumbs = openThumbnails();
		GridView grid = (GridView)thumbs.findViewById(R.id.grid);
		assertEquals("sand.jpg", ((SmugImage)grid.getAdapter().getItem(0)).get("FileName"));
	}

	@Test
	public void galleryOpensOnTheTappedPhotoAndSwipes() {
		GalleryActivity gallery = openGallery(1);
		assertEquals(1, gallery.getGallery().getCurrentItem());
		gallery.getGallery().setCurrentItem(2, false);
		assertEquals("sunset.jpg", ((SmugImage)gallery.getGallery().getSelectedItem()).get("FileName"));
	}

	@Test
	public void slideshowOfOneAlbumAdvancesAndStops() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("slideshowInterval", "1").commit();
		ThumbnailActivity thumbs = openThumbnails();
		shadowOf(thumbs).clickMenuItem(R.id.slideshow);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, nextStarted(thumbs)).setup().get();
		waitFor("the slideshow", gallery::isSlideshow);
		waitFor("the next slide", () -> gallery.getGallery().getCurrentItem() == 1);
		LocalBroadcastManager.getInstance(gallery).sendBroadcast(new Intent(GalleryActivity.INTENT_RECEIVER_STOP_SLIDESHOW));
		waitFor("the stop", () -> !gallery.isSlideshow());
	}
}
