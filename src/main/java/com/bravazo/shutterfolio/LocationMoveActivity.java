/*
 * Shows the progress of moving stored albums from one storage location to another, and starts the
 * move as soon as the screen is created. onCreate displays both locations, wires the cancel button
 * to the task and runs it. The task reports through updateAlbumProgress and updateImageProgress,
 * which may be called off the UI thread. Any dialog handed over through setProgress is dismissed
 * when the screen pauses.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.tasks.LocationMoveAsyncTask;

public class LocationMoveActivity extends Activity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private TextView m_progressAlbums = null;
	private TextView m_progressImages = null;
	private ProgressBar m_progressBar = null;
	
	public static final long MB = 1024*1024; 
	public static final long GB = 1024*1024*1024; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.locationprogress);
        
        Intent intent = this.getIntent();
        
        String externalLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!externalLocation.endsWith("/"))
        	externalLocation = externalLocation + "/";
        
        String ol = intent.getStringExtra("oldLocation");
        String nl = intent.getStringExtra("newLocation");
        
        TextView otv = (TextView)findViewById(R.id.oldLocation);
        // A location ending in "." is displayed as the external storage root, but only the label
        // changes: the task still receives the raw extra values.
        if (ol.endsWith("."))
        	otv.setText(externalLocation);
        else
        	otv.setText(ol);
        TextView ntv = (TextView)findViewById(R.id.newLocation);
        if (nl.endsWith("."))
        	ntv.setText(externalLocation);
        else
        	ntv.setText(nl);
        
        m_progressBar = (ProgressBar)findViewById(R.id.progress);
        m_progressAlbums = (TextView)findViewById(R.id.progressAlbums);
        m_progressImages = (TextView)findViewById(R.id.progressImages);
        
        // The task is created before the cancel listener so the anonymous listener can capture it
        // as a final local.
        final LocationMoveAsyncTask task = new LocationMoveAsyncTask(this, intent.getStringExtra("oldLocation"), intent.getStringExtra("newLocation"));
		Button button = (Button)findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.cancel();
			}
		});
        
        task.execute();
	}
	
	public void updateAlbumProgress(final int number, final int total)
	{
		// Posting to the UI thread lets a background task call this method directly.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A zero total is skipped, which also avoids dividing by zero. The bar shows the
				// share of albums already finished: album 2 of 5 sets the text "Album 2 of 5, "
				// and the bar to (2 - 1) * 100 / 5 = 20.
				if (total != 0)
				{
					m_progressAlbums.setText("Album " + number + " of " + total + ", ");
					m_progressBar.setProgress((number - 1) * 100 / total);
				}
				
			}
			
		});
		
	}
	public void updateImageProgress(final int number, final int total)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (total != 0)
					m_progressImages.setText("photo " + number + " of " + total);
				
			}
			
		});
		
	}
	
	@Override
	public void stopProgress()
	{
		// An exception from dismiss is printed and swallowed, so the reference is still cleared
		// and a second call does nothing.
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

    protected void onPause() {
        stopProgress();
        super.onPause();
    }
}
