/*
 * Lets the user pick a destination album for one or more photos, then moves them with a background
 * task. onCreate reads the account, source album and photos from the intent. It lists the
 * account's albums, leaving out the source and any album that SmugAlbumOperations.isOtherAlbum
 * rejects, and preselects the album last chosen by the current user. Creating an album through
 * CreateAlbumActivity reloads the list. Pressing move saves the choice, shows a progress dialog
 * and runs MoveAsyncTask, which receives that dialog. m_originalId and m_account are kept so
 * onActivityResult can rebuild the list.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.tasks.MoveAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends Activity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private String m_originalId = null;
	private Account m_account = null;
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.move);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				finish();
			}
        });
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	final Account account = (Account)this.getIntent().getSerializableExtra("account");
    	m_account = account;
		final SmugAlbum originalAlbum = (SmugAlbum)this.getIntent().getSerializableExtra("album");
		// The photos arrive as Object[], and the move handler copies each element into a
		// SmugImage[] before use.
		final Object[] images = (Object[])this.getIntent().getSerializableExtra("image");
		
		final SmugMug smugMug = SmugMug.getInstance(MoveActivity.this, account);
		
		m_originalId = (String)originalAlbum.get("id");
		
		try
		{
			SmugAlbum[] oldAlbums = smugMug.getAlbums(MoveActivity.this, 0, false);
			List<SmugAlbum> albumlist = new ArrayList<SmugAlbum>();
			for (SmugAlbum a : oldAlbums)
			{
				// The source album is never offered as a destination.
				if (!(m_originalId.equals((String)a.get("id"))))
				{
					if (!SmugAlbumOperations.isOtherAlbum(a))
						albumlist.add(a);
				}
			}
			// With no destination the screen becomes a notice: the picker is hidden, the move
			// button becomes Close and finishes with result 0, and onCreate returns before the
			// create button and the move handler are wired.
			if (albumlist.size() == 0)
			{
				View v = findViewById(R.id.spinnerlayout);
				v.setVisibility(View.GONE);
				Button b = (Button)findViewById(R.id.move);
				b.setText("Close");
				b.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						setResult(0);
						finish();
					}});
				
				TextView tv = (TextView)findViewById(R.id.locationLabel);
				tv.setText("There are no other albums available for this photo.");
				return;
				
			}
			
			final SmugAlbum[] albums = new SmugAlbum[albumlist.size()];
			albumlist.toArray(albums);
            Spinner spinner = (Spinner)findViewById(R.id.galleries);
            spinner.setAdapter(new AlbumListAdapter(MoveActivity.this, smugMug, albums, false, true));
            String title = getResources().getString(R.string.sets);
            spinner.setPrompt(title);
            // The remembered album is stored per user under "movealbum" plus the current user
            // name, or plus an empty name when none is set. The key is built the same way here and
            // in the move handler.
            String currentUser = prefs.getString("currentUser", null);
        	if (currentUser == null)
        		currentUser = "";
			String moveAlbum = prefs.getString("movealbum" + currentUser, null);
			int selection = -1;
			// Selects the remembered album if it is still in the list, and the first entry
			// otherwise; for example, a stored id matching the third album gives selection 2. The
			// false argument skips the selection animation.
			if (moveAlbum != null)
			{
				int i = 0;
				for (SmugAlbum album : albums)
				{
					if (moveAlbum.equals((String)album.get("id")))
					{
						selection = i;
						break;
					}
					i++;
				}
			}
			if (selection != -1)
				spinner.setSelection(selection, false);
			else
				spinner.setSelection(0, false);
		}
		catch (UserException ue)
		{
			Constants.showError(MoveActivity.this, ue.getResourceText(), Constants.DURATION_ERROR);
		}
		
		ImageButton createButton = (ImageButton)findViewById(R.id.create);
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(MoveActivity.this, CreateAlbumActivity.class);
				i.putExtra("account", m_account);
				i.putExtra("refresh", true);
				// Request code 204 is matched in onActivityResult to reload the albums.
				MoveActivity.this.startActivityForResult(i, 204);
			}
		});
		
		Button button = (Button)findViewById(R.id.move);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
				SmugAlbum album = (SmugAlbum)spinner.getSelectedItem();
				// no album could be loaded to move to
				if (album == null)
					return;

				String currentUser = prefs.getString("currentUser", null);
	        	if (currentUser == null)
	        		currentUser = "";
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("movealbum" + currentUser, (String)album.get("id"));
				SDKHelper.commit(editor);
				// The album choice is committed before the move starts, so it is remembered even
				// if the move fails.
				SmugImage[] ia = new SmugImage[images.length];
				for (int i = 0; i < images.length; i++)
					ia[i] = (SmugImage)images[i];
				MaterialDialog dialog = MyProgressDialog.show(MoveActivity.this, "Moving...", "Moving photo...", true, false);
	        	// Registering the dialog lets onPause dismiss it through stopProgress.
	        	setProgress(dialog);
				MoveAsyncTask task = new MoveAsyncTask(MoveActivity.this, smugMug, originalAlbum, album, ia, dialog);
				task.execute();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 204)
		{
			// Only RESULT_CREATED triggers a reload. The list is filtered the same way as in
			// onCreate, and the first album is selected rather than the remembered one.
			if (resultCode == Constants.RESULT_CREATED)
			{
				try
				{
					SmugMug smugMug = SmugMug.getInstance(this, m_account);
					SmugAlbum[] oldAlbums = smugMug.getAlbums(this, 0, false);
					List<SmugAlbum> albumlist = new ArrayList<SmugAlbum>();
					for (SmugAlbum a : oldAlbums)
					{
						if (!(m_originalId.equals((String)a.get("id"))))
						{
							if (!SmugAlbumOperations.isOtherAlbum(a))
								albumlist.add(a);
						}
					}
					SmugAlbum[] albums = new SmugAlbum[albumlist.size()];
					albumlist.toArray(albums);
		            Spinner spinner = (Spinner)findViewById(R.id.galleries);
		            spinner.setAdapter(new AlbumListAdapter(this, smugMug, albums, false, true));
		            spinner.setSelection(0);
				}
				catch (UserException e)
				{
					SmugMug.log("exception", e);
				}
				
			}
		}
		// A RESULT_OK answer to request code 98 also closes this screen.
		if (requestCode == 98)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	
	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}
}
