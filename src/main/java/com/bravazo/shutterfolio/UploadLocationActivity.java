/*
 * Lets the user pick the local folder that uploads are read from and the online album they go to,
 * then saves both choices in the default shared preferences and starts SyncService. onCreate fills
 * two spinners: albums from the account, minus those isOtherAlbum rejects, and candidate DCIM
 * folders plus a final Custom entry. It preselects each spinner from the saved preferences.
 * Candidate folders come from the external files dirs on KitKat and later, and otherwise from
 * getLocationValues probing mounts and fixed paths. The static helpers also let calculateDefault
 * choose a starting upload folder when none is saved.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.AlbumListAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugAlbumOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Screen for choosing the upload folder and album; it also reports IProgress so a progress dialog
 * can be handed in and closed.
 */
@SuppressLint("SdCardPath")
public class UploadLocationActivity extends AppCompatActivity implements IProgress
{
	/**
	 * Computed in int arithmetic; 1073741824 still fits, so no overflow before widening to long.
	 */
	public static final long GB = 1024*1024*1024;
	public static final long MB = 1024*1024;

	/**
	 * One choice in the folder spinner; custom marks the user-typed entry, whose path comes from
	 * the EditText rather than a fixed value.
	 */
	public static class Location
	{
		public boolean custom = false;
		public String location = "";
		public String name = "";

		/**
		 * ArrayAdapter shows toString, so the spinner displays name, which may include a
		 * free-space suffix.
		 */
		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * Returns free space in GB with up to two decimals, e.g. 1610612736 bytes / GB = 1.5 gives
		 * "1.5 GB free"; any failure, such as a missing path, is logged and gives "Invalid Path".
		 */
		public String getFree()
		{
			String freeFormatted = null;
			try
			{
	            StatFs stat = new StatFs(location);
	            // Both factors are widened to long before multiplying, so large volumes do not
	            // overflow int.
	            long spaceAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	            
	            NumberFormat formatter = new DecimalFormat("#########.##");
	            double fSpace = (double)((double)spaceAvailable/(double)GB);
	            freeFormatted = formatter.format(fSpace) + " GB free";
			}
			catch (Throwable t)
			{
				SmugMug.log("", t);
				freeFormatted = "Invalid Path";
			}
			return freeFormatted;		
		}
		
		/**
		 * Same byte count as getFree, but any StatFs failure is thrown to the caller instead of
		 * caught.
		 */
		public long getFreeSpace()
		{
            StatFs stat = new StatFs(location);
            return (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		
	}

	/**
	 * Saved upload folder from preferences; before KitKat it is forced to end in "/" so it
	 * compares equal to the candidate paths.
	 */
	private String m_startingLocation = null;
	private MaterialDialog m_progressDialog = null;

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
	
    /**
     * Account from the launching intent, kept so onActivityResult can reload the album list.
     */
    private Account	m_account		= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.uploadlocation);
	    SDKHelper.homeUp(this);
	    findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	    // The path field stays hidden until the Custom entry is selected.
	    findViewById(R.id.custom).setVisibility(View.GONE);
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    
	    Intent parent = getIntent();
	    prefs.getString("currentUser", null);
	    Account account = (Account)parent.getSerializableExtra("account");
	    m_account = account;
	    try
	    {
		    SmugMug smugMug = SmugMug.getInstance(this, account);
			// Albums rejected by isOtherAlbum are dropped, and the filtered array is what both the
			// spinner and the id search below use.
			SmugAlbum[] albums = smugMug.getAlbums(this, 0, false);
			
			List<SmugAlbum> newlist = new ArrayList<SmugAlbum>();
			for (SmugAlbum album : albums)
			{
				if (!SmugAlbumOperations.isOtherAlbum(album))
					newlist.add(album);
			}
			albums = new SmugAlbum[newlist.size()];
			newlist.toArray(albums);
			
	    	Spinner spinner = (Spinner)findViewById(R.id.galleries);
			AlbumListAdapter spinnerArrayAdapter = new AlbumListAdapter(UploadLocationActivity.this, smugMug, albums, false, true);
			spinner.setAdapter(spinnerArrayAdapter);
			
			String prompt = getResources().getString(R.string.sets);
			spinner.setPrompt(prompt);

			int position = -1;
			// Preselects the album whose id equals the saved one; if nothing is saved, the first
			// album's id is stored at once, so a preference exists even if the user cancels.
			String autoupload = prefs.getString("autouploadalbum", null);
			if (autoupload != null)
			{
				int index = 0;
				for (SmugAlbum album : albums)
				{
					if (autoupload.equals(album.get("id")))
					{
						position = index;
						break;
					}
					index++;
				}
			}
			else if (albums.length > 0)
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("autouploadalbum", String.valueOf(albums[0].get("id")));
				SDKHelper.commit(edit);
			}

			// An unmatched saved id falls back to the first album when the list is not empty.
			if (position != -1)
				spinner.setSelection(position, false);
			else if (spinner.getAdapter().getCount() > 0)
				spinner.setSelection(0, false);
		}
		catch (UserException ue)
		{
        	// If loading albums fails, the error is shown and setup goes on with the folder
        	// spinner, leaving the album spinner without an adapter.
        	Constants.showError(this, ue.getResourceText(), Constants.DURATION_ERROR);
		}
		
		final List<Location> values = new ArrayList<Location>();
		m_startingLocation = prefs.getString("uploadLocation", null);
		if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT) 
		{
		    File[] dirs = SDKHelper.getExternalFilesDirs(this);
		    for (File dir : dirs)
		    {
		    	if (dir != null)
		    	{
			    	// strip the app-specific part to get the volume root
			    	String d = dir.getAbsolutePath();
			    	// Cuts the app-specific tail and adds DCIM, e.g.
			    	// "/storage/emulated/0/Android/data/x/files" becomes
			    	// "/storage/emulated/0/DCIM/"; these entries have no free-space suffix.
			    	d = d.substring(0, dir.getAbsolutePath().indexOf("/Android/data"));
			    	d += "/DCIM/";
			    	Location entry = new Location();
			    	entry.custom = false;
			    	entry.location = d;
			    	entry.name = d;
			    	values.add(entry);
		    	}
		    }
		}
		else
		{
			// Before KitKat the saved folder is listed first, and getLocationValues is given it so
			// it skips that path and does not list it twice.
			if (m_startingLocation != null)
			{
				if (!m_startingLocation.endsWith("/"))
					m_startingLocation = m_startingLocation + "/";
				
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = m_startingLocation;
		    	entry.name = m_startingLocation + ", " + entry.getFree();
		    	values.add(entry);
			}

	    	getLocationValues(this, values, m_startingLocation);
		}
    	// Custom is always the last entry, which the not-found case below depends on.
    	Location entry = new Location();
    	entry.custom = true;
    	entry.location = "";
    	entry.name = "Custom";
    	values.add(entry);
    	
		int selection = 0;
		boolean found = false;
    	// selection ends as the index of the saved folder; if none matches, it equals
    	// values.size().
    	for (Location loc : values)
    	{
    		if (loc.location.equals(m_startingLocation))
    		{
    			found = true;
    			break;
    		}
    		selection++;
    	}
    	if (!found)
    	{
    		if (m_startingLocation == null)
    			entry.location = "";
    		else
    			entry.location = m_startingLocation;
    		// Decrementing from values.size() points at the Custom entry, which now carries the
    		// saved path; e.g. three entries with no match gives 3, then 2, the Custom one.
    		selection--;
    	}
    	
    	ImageButton create = (ImageButton)findViewById(R.id.create);
    	create.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				Intent i = new Intent(UploadLocationActivity.this, CreateAlbumActivity.class);
				i.putExtra("account", account);
				i.putExtra("refresh", true);
				// Request code 204 is matched in onActivityResult to reload the albums after one
				// is created.
				startActivityForResult(i, 204);
    		}
    	});
    	ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
    	final Spinner spinner = (Spinner)findViewById(R.id.locations);
    	spinner.setAdapter(adapter);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				Location entry = values.get(position);
				if (entry.custom)
				{
					EditText et = (EditText)findViewById(R.id.custom);
					et.setText(entry.location);
					et.setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.custom).setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
    	spinner.setSelection(selection);
    	
		Button save = (Button)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// On save, a Custom path is read from the field, trimmed, rejected if blank and
				// given a trailing "/" before the existence check.
				Location entry = (Location)spinner.getSelectedItem();
				if (entry.custom)
				{
					EditText et = (EditText)findViewById(R.id.custom);
					entry.location = et.getText().toString();
					entry.location = entry.location.trim();
					
					if (entry.location.equals(""))
					{
						new MaterialDialog.Builder(UploadLocationActivity.this)
							.title("Error")
							.content("The custom field cannot be blank.")
							.positiveText(R.string.dialog_ok)
							.show();
						return;
					}
					
					if (!entry.location.endsWith("/"))
						entry.location = entry.location + "/";
				}
				try
				{
					// A path that does not exist stops the save with a dialog; an exception from
					// the check itself is only printed, and the save continues.
					File file = new File(entry.location);
					if (!file.exists())
					{
						new MaterialDialog.Builder(UploadLocationActivity.this)
							.title("Error")
							.content("The location " + entry.location + " does not exist.")
							.positiveText(R.string.dialog_ok)
							.show();
						return;
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				
		    	Spinner galleries = (Spinner)findViewById(R.id.galleries);
				SmugAlbum album = (SmugAlbum)galleries.getSelectedItem();

				// An album must be selected; the spinner is empty or unset when loading failed or
				// no album passed the filter.
				if (album == null)
				{
					new MaterialDialog.Builder(UploadLocationActivity.this)
						.title("Error")
						.content("You must have an upload album selected.")
						.positiveText(R.string.dialog_ok)
						.show();
				}
				else
				{
					SharedPreferences.Editor edit = prefs.edit();
					
					// Non-custom paths may lack the trailing "/", e.g. the saved-path copy in
					// Custom, so it is added again before storing.
					if (!entry.location.endsWith("/"))
						entry.location = entry.location + "/";
					
					prefs.getString("currentUser", null);
					
					// Both preferences are written in one commit before SyncService starts, so the
					// service sees the new folder and album together.
					edit.putString("uploadLocation", entry.location);
					edit.putString("autouploadalbum", (String)album.get("id"));
					SDKHelper.commit(edit);
					Intent i = new Intent();
					i.setClass(UploadLocationActivity.this, SyncService.class);
					startService(i);
					finish();
				}
			}
		});
	    
	}
	

	@Override
	protected void onActivityResult(int request, int response, Intent data)
	{
		// After an album is created, the list is fetched and filtered again and the first album is
		// selected, not the saved one.
		if (request == 204 && response == Constants.RESULT_CREATED)
		{
			try
			{
				SmugMug smugMug = SmugMug.getInstance(this, m_account);
			    SmugAlbum[] albums = smugMug.getAlbums(this, 0, false);
				
				List<SmugAlbum> newlist = new ArrayList<SmugAlbum>();
				for (SmugAlbum album : albums)
				{
					if (!SmugAlbumOperations.isOtherAlbum(album))
						newlist.add(album);
				}
				albums = new SmugAlbum[newlist.size()];
				newlist.toArray(albums);
				
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
		    	AlbumListAdapter spinnerArrayAdapter = new AlbumListAdapter(this, smugMug, albums, false, true);
		    	spinner.setAdapter(spinnerArrayAdapter);
				spinner.setSelection(0);
			}
			catch (UserException e)
			{
				SmugMug.log("exception", e);
			}
		}
		// Result code 98 with RESULT_OK closes this screen as well.
		if (request == 98 && response == Activity.RESULT_OK)
			finish();
		super.onActivityResult(request, response, data);
	}
	

	

	@Override
	public void stopProgress()
	{
		// Dismiss errors are only printed, and the reference is cleared either way, so a second
		// call does nothing.
		if (m_progressDialog != null)
		{
			try {
				m_progressDialog.dismiss();
			} catch(Exception ex) {
				ex.printStackTrace();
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
		// Closes any progress dialog before the activity pauses.
		stopProgress();
	    super.onPause();
	}
	
	/**
	 * Appends existing DCIM folders to values, skipping startingLocation and any path already in
	 * mounts. When the "newMounts" preference is true, each detected mount gets "DCIM/" appended
	 * and is listed if it exists; when false, mounts is cleared and only the fixed paths are
	 * probed. Several fixed paths are probed only when "newMounts" is false.
	 */
	public static void getLocationValues(Context context, List<Location> values, String startingLocation)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean askedNewMounts = prefs.getBoolean("newMounts", false);
		
		HashSet<String> mounts = DownloadLocationActivity.getExternalMounts();
		try
		{
			if (askedNewMounts)
			{
				// The loop runs over a copy because it adds the DCIM form of each mount to mounts;
				// adding to the set being iterated would throw ConcurrentModificationException.
				HashSet<String> clone = (HashSet<String>)mounts.clone();
				for (String mount : clone)
				{
					if (!mount.endsWith("/"))
						mount = mount + "/";
					mount += "DCIM/";
					// Recording the DCIM form, e.g. "/mnt/sd" as "/mnt/sd/DCIM/", lets the
					// fixed-path checks below skip a folder this loop already handled.
					mounts.add(mount);
					if (!mount.equals(startingLocation))
					{
						File file = new File(mount);
						if (file.exists())
						{
					    	Location entry = new Location();
					    	entry.custom = false;
					    	entry.location = mount;
					    	entry.name = mount + ", " + entry.getFree();
					    	values.add(entry);
						}
					}
				}
			}
			else
				mounts.clear();
		}
		catch (Throwable t)
		{
			// A failure while scanning mounts is logged, and the fixed-path probes still run.
			SmugMug.log("", t);
		}
		
		if (!askedNewMounts && !mounts.contains("/mnt/emmc/DCIM/") && !"/mnt/emmc/DCIM/".equals(startingLocation))
		{
			File file = new File("/mnt/emmc/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/emmc/DCIM/";
		    	entry.name = "/mnt/emmc/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
		
		// Listed whenever it exists, whatever the "newMounts" setting, unless it is the starting
		// folder or already in mounts.
		String sd = Environment.getExternalStorageDirectory() + "/DCIM/";
		if (!sd.equals(startingLocation) && !mounts.contains(sd))
		{
			File file = new File(sd);
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = sd;
		    	entry.name = sd + ", " + entry.getFree();
		    	values.add(entry);
			}
		}
		
		if (!"/external_sd/DCIM/".equals(startingLocation) && !mounts.contains("/external_sd/DCIM/"))
		{
			File file = new File("/external_sd/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/external_sd/DCIM/";
		    	entry.name = "/external_sd/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
		
		if (!askedNewMounts && !"/mnt/external_sd/DCIM/".equals(startingLocation) && !mounts.contains("/mnt/external_sd/DCIM/"))
		{
			File file = new File("/mnt/external_sd/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/external_sd/DCIM/";
		    	entry.name = "/mnt/external_sd/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!"/Removable/MicroSD/DCIM/".equals(startingLocation) && !mounts.contains("/Removable/MicroSD/DCIM/"))
		{
			File file = new File("/Removable/MicroSD/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/Removable/MicroSD/DCIM/";
		    	entry.name = "/Removable/MicroSD/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!"/sdcard/external_sd/DCIM/".equals(startingLocation) && !mounts.contains("/sdcard/external_sd/DCIM/"))
		{
			File file = new File("/sdcard/external_sd/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/sdcard/external_sd/DCIM/";
		    	entry.name = "/sdcard/external_sd/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!askedNewMounts && !"/mnt/sdcard-ext/DCIM/".equals(startingLocation) && !mounts.contains("/mnt/sdcard-ext/DCIM/"))
		{
			File file = new File("/mnt/sdcard-ext/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/sdcard-ext/DCIM/";
		    	entry.name = "/mnt/sdcard-ext/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
					
		if (!askedNewMounts && !"/mnt/sdcard/removable_sdcard/DCIM/".equals(startingLocation) && !mounts.contains("/mnt/sdcard/removable_sdcard/DCIM/"))
		{
			File file = new File("/mnt/sdcard/removable_sdcard/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/sdcard/removable_sdcard/DCIM/";
		    	entry.name = "/mnt/sdcard/removable_sdcard/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!"/sdcard/extStorages/SdCard/DCIM/".equals(startingLocation) && !mounts.contains("/sdcard/extStorages/SdCard/DCIM/"))
		{
			File file = new File("/sdcard/extStorages/SdCard/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/sdcard/extStorages/SdCard/DCIM/";
		    	entry.name = "/sdcard/extStorages/SdCard/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!"/mnt/sdcard/ext_sd/DCIM/".equals(startingLocation) && !askedNewMounts && !mounts.contains("/mnt/sdcard/ext_sd/DCIM/"))
		{
			File file = new File("/mnt/sdcard/ext_sd/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/sdcard/ext_sd/DCIM/";
		    	entry.name = "/mnt/sdcard/ext_sd/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
			
		if (!"/mnt/extSdCard/DCIM/".equals(startingLocation) && !askedNewMounts && !mounts.contains("/mnt/extSdCard/DCIM/"))
		{
			File file = new File("/mnt/extSdCard/DCIM/");
			if (file.exists())
			{
		    	Location entry = new Location();
		    	entry.custom = false;
		    	entry.location = "/mnt/extSdCard/DCIM/";
		    	entry.name = "/mnt/extSdCard/DCIM/, " + entry.getFree();
		    	values.add(entry);
			}
		}
	}
	
	/**
	 * Runs only when no upload folder is saved. It first picks the candidate folder that holds the
	 * most recently modified direct child. If no candidate gives a modified time above 0, it
	 * compares /mnt/emmc/DCIM with the primary external DCIM instead. If neither exists, nothing
	 * is written.
	 */
	public static void calculateDefault(Activity activity)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		prefs.getString("currentUser", null);
		String location = prefs.getString("uploadLocation", null);
		if (location == null)
		{
			List<Location> values = new ArrayList<Location>();
			// An empty starting location excludes no candidate path.
			getLocationValues(activity, values, "");
			if (values.size() > 0)
			{
				Location m_newestDir = null;
				long m_newest = 0;
				for (Location l : values)
				{
					File dir = new File(l.location);
					File[] files = dir.listFiles();
					if (files != null)
					{
						for (File file : files)
						{
							// Only direct children are compared, and the strict > keeps the first
							// folder found on ties.
							if(file.lastModified()>m_newest)
							{
								m_newest = file.lastModified();
								m_newestDir = l;
							}
						}
					}
				}
				if (m_newestDir != null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("uploadLocation", m_newestDir.location);
					SDKHelper.commit(edit);
					return;
				}
			}


			File emmc = new File("/mnt/emmc/DCIM");
			File sd = new File(Environment.getExternalStorageDirectory() + "/DCIM");
			SharedPreferences.Editor edit = prefs.edit();
			if (emmc.exists() && sd.exists())
			{
				// emmc is counted up to the 100 cap; sd is then capped at emmc's count, and emmc
				// wins only with strictly more, e.g. emmc 40 and sd 40 chooses sd.
				int maxcount = 100;
				int emmcCount = count(emmc, maxcount);
				int sdCount = count(sd, emmcCount);
				if (emmcCount > sdCount)
				{
					// These fallback paths come from getAbsolutePath and are stored without a
					// trailing "/".
					edit.putString("uploadLocation", emmc.getAbsolutePath());
					SDKHelper.commit(edit);
				}
				else
				{
					edit.putString("uploadLocation", sd.getAbsolutePath());
					SDKHelper.commit(edit);
				}
			}
			else if (emmc.exists())
			{
				edit.putString("uploadLocation", emmc.getAbsolutePath());
				SDKHelper.commit(edit);
			}
			else if (sd.exists())
			{
				edit.putString("uploadLocation", sd.getAbsolutePath());
				SDKHelper.commit(edit);
			}
		}		
	}
	
	/**
	 * Counts files ending in ".jpg" (any case), recursing into subfolders, and stops scanning a
	 * folder once the count passes maxcount. A subfolder's total is added before the check, so the
	 * result can exceed maxcount by more than one. A folder that cannot be listed, or is empty,
	 * counts 0.
	 */
	public static int count(File dir, int maxcount)
	{
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null && files.length > 0)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					count += count(file, maxcount);
				}
				else if (file.getName().toLowerCase().endsWith(".jpg"))
					count++;
				
				if (count > maxcount)
					break;
			}
		}
		return count;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        // The action bar home button closes the screen like Cancel.
	        case android.R.id.home:
	            this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
