package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bravazo.shutterfolio.data.SmugAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServiceTestBase {

	@Test
	public void signInOpensTheAlbumList() {
		SelectAlbumActivity albums = openAlbums();
		assertEquals(2, albums.getListAdapter().getCount());
		assertEquals("Beach", ((SmugAlbum)albums.getListAdapter().getItem(0)).get("Title"));
	}
}
