/*
 * Screen for writing a comment on one image. The account, album, image and an optional image file
 * path come in as intent extras. Tapping Add with non-blank text shows a progress dialog and runs
 * AddCommentAsyncTask with that data. An empty comment shows an error instead. The dialog is kept
 * through IProgress and dismissed on pause.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.tasks.AddCommentAsyncTask;

public class AddCommentActivity extends Activity implements IProgress
{
	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcomment);	
		final Intent intent = getIntent();
		// The account, album and image extras are passed to the task as they come, with no null
		// check here.
		final Account account = (Account)intent.getSerializableExtra("account");
		final SmugMug flickr = SmugMug.getInstance(this, account);
		final SmugAlbum album = (SmugAlbum)intent.getSerializableExtra("album");
		final SmugImage image = (SmugImage)intent.getSerializableExtra("image");
		final String fileName = intent.getStringExtra("filename");
		ImageView iv = (ImageView)findViewById(R.id.image);
		// The preview is optional. With no path, or a file that fails to decode, the image view
		// keeps its layout default.
		if (fileName != null) {
			Bitmap bm = BitmapFactory.decodeFile(fileName);
			if (bm != null)
				iv.setImageBitmap(SmugMug.getRoundedCornerBitmap(this, bm));
		}
		
		Button add = (Button)findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	            
	            String comment = ((EditText)findViewById(R.id.comment)).getText().toString();
	            // Text that is only whitespace counts as empty and never reaches the task.
	            if (comment != null && !comment.trim().equals("")) {
		            String title = AddCommentActivity.this.getResources().getString(R.string.addcomment_button);
		            String msg = AddCommentActivity.this.getResources().getString(R.string.addingcomment); 
		            // The dialog is stored before the task starts, so stopProgress can dismiss it
		            // whether the task ends or the screen pauses first.
		            m_progressDialog = MyProgressDialog.show(AddCommentActivity.this, title, msg, true, false);
		            
		            // The task is given this activity along with the SmugMug instance, album,
		            // image and text. Each tap starts a new task.
		            AddCommentAsyncTask atask = new AddCommentAsyncTask(AddCommentActivity.this, flickr, album, image, comment);
		            atask.execute();
	            }
	            else {
	            	Constants.showError(AddCommentActivity.this, R.string.error_nocomment, Constants.DURATION_ERROR);
	            }
	            
	        }

	    });
	}

	/**
	 * Filled either by the click handler or by setProgress. It keeps the last dialog given.
	 */
	private MaterialDialog m_progressDialog = null;
	
	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}
	
	@Override 
	protected void onPause() {
		// Leaving the screen dismisses any open progress dialog.
		stopProgress();
		super.onPause();		
	}	

}
