/*
 * Shows a title field that creates an album or, when an album comes with the intent, renames that
 * album, with its current title filled in. Saving trims the title, rejects blank input with a
 * message, opens a progress dialog and starts CreateAlbumAsyncTask. stopProgress and setProgress
 * implement IProgress, through which the dialog can be replaced or dismissed from outside. Any
 * dialog still open is dismissed when the screen pauses.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.tasks.CreateAlbumAsyncTask;

/**
 * Creates an album, or renames the one passed in as "album". The task closes the screen with
 * RESULT_CREATED.
 */
public class CreateAlbumActivity extends Activity implements IProgress
{
	private MaterialDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createalbum);
		Intent intent = getIntent();
		final SmugMug smugMug = SmugMug.getInstance(this, (Account)intent.getSerializableExtra("account"));
		final SmugAlbum album = (SmugAlbum)intent.getSerializableExtra("album");
		final EditText titleField = (EditText)findViewById(R.id.title);
		if (album != null)
			titleField.setText((String)album.get("Title"));

		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = titleField.getText().toString();
				// A title of only spaces counts as empty, so it shows the error and nothing is
				// sent.
				if (title.trim().equals("")) {
					Constants.showError(CreateAlbumActivity.this, R.string.error_notitle, Constants.DURATION_ERROR);
					return;
				}
				// Dismisses any earlier dialog first, so a second tap does not leave one open
				// behind the new one.
				stopProgress();
				m_progressDialog = MyProgressDialog.show(CreateAlbumActivity.this, "", getString(R.string.savingalbum), true, false);
				new CreateAlbumAsyncTask(CreateAlbumActivity.this, smugMug, title.trim(), album).execute();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}
}
