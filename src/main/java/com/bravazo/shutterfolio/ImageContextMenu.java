/*
 * Static actions behind the photo and album context menus. Most of them show a progress dialog
 * from MyProgressDialog built from two string resources, start the async task that does the work,
 * and return the dialog so the caller can close it later. move hands off to MoveActivity for a
 * result. The two delete actions first ask for confirmation and register their progress dialog
 * with the calling activity, which must therefore implement IProgress.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.DeleteAsyncTask;
import com.bravazo.shutterfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.shutterfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.shutterfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.shutterfolio.tasks.GetImagesSendAsyncTask;
import com.bravazo.shutterfolio.tasks.ShowImageCommentsAsyncTask;
import com.bravazo.shutterfolio.tasks.ShowImageEXIFAsyncTask;
import com.bravazo.shutterfolio.tasks.ShowImageStatsAsyncTask;

import java.util.List;

public class ImageContextMenu {
	/**
	 * The task gets the image, so comments for that photo are loaded; the returned dialog is left
	 * open for the caller to dismiss.
	 */
	public static MaterialDialog showImageComments(final Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadcomments);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        new ShowImageCommentsAsyncTask(activity, album, smugMug, image).execute();
		return spinningDialog;
	}
	public static MaterialDialog showAlbumComments(final Activity activity, SmugMug smugMug, SmugAlbum album) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadcomments);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        // Passing null for the image makes the same comments task work on the album as a whole.
        new ShowImageCommentsAsyncTask(activity, album, smugMug, null).execute();
		return spinningDialog;
	}
	/**
	 * month and year are passed through unchanged to the task to pick the period.
	 */
	public static MaterialDialog showImageStats(Activity activity, SmugMug smugMug, SmugImage image, int month, int year) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadinginfo);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        // The image's own id fills the album_id slot. The false flag marks it as an image, while
        // showAlbumStats passes true with the album id.
        String album_id = (String)image.get("id");
		new ShowImageStatsAsyncTask(activity, false, smugMug, album_id, month, year).execute();
		return spinningDialog;
	}
	public static MaterialDialog showAlbumStats(Activity activity, SmugMug smugMug, SmugAlbum album, int month, int year) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadinginfo);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        String album_id = (String)album.get("id");
		new ShowImageStatsAsyncTask(activity, true, smugMug, album_id, month, year).execute();
		return spinningDialog;
	}
	public static MaterialDialog showImageInfo(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadinginfo);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        String image_id = (String)image.get("id");
		new ShowImageEXIFAsyncTask(activity, smugMug, album, image, image_id).execute();
		return spinningDialog;
	}
	public static MaterialDialog saveImage(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image) {
        String spinText = activity.getResources().getString(R.string.saving);
        String text = activity.getResources().getString(R.string.savingtext);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        // The "image" string is passed through unchanged to the save task; the send variants below
        // pass the same value.
        new GetImageSaveAsyncTask(activity, smugMug, album, image, "image").execute();
		return spinningDialog;
	}
	public static MaterialDialog sendImage(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadphoto);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        new GetImageSendAsyncTask(activity, smugMug, album, image, "image").execute();
		return spinningDialog;
	}
	/**
	 * One task handles the whole list, behind a single dialog.
	 */
	public static MaterialDialog sendImages(Activity activity, SmugMug smugMug, SmugAlbum album, List<SmugImage> image) {
        String spinText = activity.getResources().getString(R.string.thumb_loading);
        String text = activity.getResources().getString(R.string.loadphoto);
        MaterialDialog spinningDialog = MyProgressDialog.show(activity, spinText, text, true, false);
        new GetImagesSendAsyncTask(activity, smugMug, album, image, "image").execute();
		return spinningDialog;
	}
	/**
	 * Starts MoveActivity with request code 204, so the result returns to the calling activity's
	 * onActivityResult under that code. The list travels as a plain Object array from toArray().
	 */
	public static void move(Activity activity, SmugMug smugMug, SmugAlbum album, List<SmugImage> image) {
		Intent intent = new Intent ();
		intent.setClass (activity, MoveActivity.class);
		intent.putExtra ("account", smugMug.getAccount ());
		intent.putExtra("album", album);
		intent.putExtra("image", image.toArray ());
		activity.startActivityForResult (intent, 204);
	}
	/**
	 * A null image means the album itself is deleted; the confirmation text and the progress
	 * message switch accordingly.
	 */
	public static void delete (final Activity activity, final SmugMug smugMug, final SmugAlbum album, final String image) {
		int ays = R.string.message_areyousurealbum;
		if (image != null)
			ays = R.string.message_areyousurephoto;
		MaterialDialog.Builder builder = new MaterialDialog.Builder (activity)
				.title (R.string.menu_delete)
				.content (ays)
				.positiveText (R.string.dialog_yes)
				.onPositive (new MaterialDialog.SingleButtonCallback () {
					@Override
					public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String spinText = activity.getResources ().getString (R.string.deleting);
						MaterialDialog spinningDialog;
						if (image == null) {
							String text = activity.getResources ().getString (R.string.deleteset);
							spinningDialog = MyProgressDialog.show (activity, spinText, text, true, false);
						} else {
							String text = activity.getResources ().getString (R.string.deletephoto);
							spinningDialog = MyProgressDialog.show (activity, spinText, text, true, false);
						}
						((IProgress) activity).setProgress (spinningDialog);
						new DeleteAsyncTask (activity, smugMug, album, image).execute ();
					}
				})
				.negativeText (R.string.dialog_no);
		builder.show ();
	}
	public static void deleteMultiple (final Activity activity, final SmugMug smugMug, final SmugAlbum album, final List<SmugImage> images) {
		String ays = activity.getResources ().getString(R.string.message_areyousurephotos);
		// Each "#" in the message becomes the count: with three selected photos, a text such as
		// "Delete # photos?" reads "Delete 3 photos?".
		ays = ays.replace("#", "" + images.size ());
		MaterialDialog.Builder builder = new MaterialDialog.Builder (activity)
				.title (R.string.menu_delete)
				.content (ays)
				.positiveText (R.string.dialog_yes)
				.onPositive (new MaterialDialog.SingleButtonCallback () {
					@Override
					public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String spinText = activity.getResources ().getString (R.string.deleting);
						String text = activity.getResources ().getString (R.string.deletephotos);
						MaterialDialog spinningDialog = MyProgressDialog.show (activity, spinText, text, true, false);
						((IProgress)activity).setProgress (spinningDialog);
						// Unlike the single delete, this task also receives the dialog directly,
						// besides the activity holding it.
						new DeletePhotosAsyncTask (activity, smugMug, album, images, spinningDialog).execute ();
					}
				})
				.negativeText (R.string.dialog_no);
		builder.show ();
	}
}
