/*
 * Lets the user pick the folder where downloaded photos are kept and, when needed, starts moving
 * existing photos there. onCreate builds a list of candidate Location entries. On KitKat and later
 * they come from the app's external files directories. On older versions they come from the
 * default directory, mounts parsed from the mount command and a set of fixed paths. Both lists can
 * end with a Custom entry whose path is typed in. The spinner preselects the entry matching the
 * current location. Save checks that the chosen folder exists or can be made and has room, then
 * either writes the storageLocation preference directly or confirms and hands off to
 * LocationMoveActivity, finishing when that returns RESULT_OK.
 */
package com.bravazo.shutterfolio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DownloadLocationActivity extends AppCompatActivity implements IProgress 
{
	public static final long MB = 1024 * 1024;
	public static final long GB = 1024 * 1024 * 1024;
	/**
	 * Current storage location, read in onCreate; the preselection and Save both compare against
	 * it, and it is passed to the move as the old location.
	 */
	private String m_startingLocation = null;
	/**
	 * Dialog handed in through setProgress; stopProgress dismisses and clears it.
	 */
	private MaterialDialog			m_progressDialog	= null;
	
	/**
	 * One selectable storage choice; toString returns name so the ArrayAdapter shows that label in
	 * the spinner.
	 */
	@SuppressWarnings("unused")
	public class Location
	{
		public boolean custom = false;
		/**
		 * Path saved as the storage preference and compared with the starting location.
		 */
		public String location = "";
		public String name = "";
		/**
		 * Path whose free space is measured and which Save creates if missing; it differs from
		 * location only for the pre-KitKat default entry.
		 */
		public String freelocation = "";
		
		@Override
		public String toString()
		{
			return name;
		}
		
		/**
		 * Bytes are divided by GB, e.g. 1610612736 / 1073741824 gives "1.5 GB free"; the pattern
		 * keeps at most two decimals and drops trailing zeros, so exactly 2 GB shows "2 GB free".
		 * Any failure, such as a path StatFs rejects, yields "Invalid Path" instead of an
		 * exception.
		 */
		public String getFree()
		{
			String s;
			try
			{
				StatFs stat = new StatFs(freelocation);
				// Both factors are cast to long before multiplying so large volumes don't overflow
				// int.
				long spaceAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				NumberFormat formatter = new DecimalFormat("#########.##");
				s = formatter.format(((spaceAvailable) / (GB * 1.0))) + " GB free";
				
			} catch (Throwable t)
			{
				SmugMug.log("", t);
				s = "Invalid Path";
			}
			return s;
		}

		/**
		 * Same byte count as getFree but unguarded: a bad path throws from StatFs into the caller,
		 * the Save handler.
		 */
		public long getFreeSpace()
		{
			StatFs stat = new StatFs(freelocation);
			return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}
	}
	
	/**
	 * Runs the shell mount command and collects the mount points of read-write volumes; any
	 * failure is logged and the set gathered so far, possibly empty, is returned.
	 */
	public static HashSet<String> getExternalMounts()
	{
	    final HashSet<String> out = new HashSet<String>();
	    try
	    {
		    // Case-insensitive: a line must mention vold, then one of the listed filesystem types,
		    // then rw.
		    String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
		    String s = "";
		    try
		    {
		        final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
		        // Output is read only after the process exits; a read error is logged and parsing
		        // continues with whatever text was collected.
		        process.waitFor();
		        final InputStream is = process.getInputStream();
		        final byte[] buffer = new byte[1024];
		        int count;
		        while((count = is.read(buffer)) != -1) {
		            s = s + new String(buffer, 0, count);
		        }
		        is.close();
		    } catch (final Exception e) {
				SmugMug.log("", e);
		    }
	
		    // parse output
		    final String[] lines = s.split("\n");
		    for(String line : lines) {
		        // Lines mentioning asec are skipped even if they match the pattern.
		        if(!line.toLowerCase(Locale.US).contains("asec")) {
		            if(line.matches(reg)) {
		                // E.g. "/dev/block/vold/179:1 /mnt/extSdCard vfat rw" matches; the device
		                // token is dropped because it contains vold, and /mnt/extSdCard is kept.
		                String[] parts = line.split(" ");
		                for(String part : parts) {
		                    if(part.startsWith("/"))
		                        if(!part.toLowerCase(Locale.US).contains("vold")) {
		                            out.add(part);
		                        }
		                }
		            }	            	
		        }
		    }
	    } catch (Throwable t)
	    {
			SmugMug.log("", t);
	    }
	    return out;
	}
	
    @SuppressLint("SdCardPath")
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadlocation);
		// The custom path field stays hidden until the Custom entry is selected.
		findViewById(R.id.custom).setVisibility(View.GONE);
		SDKHelper.homeUp(this);
		

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) 
            {
            	finish();
            }
        });
        
        final List<Location> values = new ArrayList<Location>();
        // Spinner index to preselect; the loops below advance it once for each entry that doesn't
        // match.
        int selection = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT)
		{
        	m_startingLocation = SDKHelper.getDataDirectoryProperty(this);
        	File[] files = SDKHelper.getExternalFilesDirs(this);
    		for (File file : files)
    		{
    			if (file != null)
    			{
    				// Keeps the path up to and including the slash before /Android/data, e.g.
    				// /storage/emulated/0/Android/data/… becomes /storage/emulated/0/.
    				String basePath = file.getAbsolutePath().substring(0,  file.getAbsolutePath().indexOf("/Android/data") + 1);
    	        	Location dl = new Location();
    	        	dl.custom = false;
    	        	dl.location = basePath;
    	        	dl.freelocation = basePath;
    	        	dl.name = basePath + ", " + dl.getFree() + ")";
    	        	values.add(dl);
    			}
    		}
    		// Prefix match: the starting location lies somewhere inside this volume. With no
    		// match, selection ends equal to the list size, which is the index the Custom entry
    		// gets when appended below.
    		boolean found = false;
    		for (Location l : values)
    		{
    			if (m_startingLocation.startsWith(l.location))
    			{
    				found = true;
    				break;
    			}
    			selection++;
    		}
    		if (!found)
    		{
	        	Location cl = new Location();
	        	cl.custom = true;
	        	cl.location = m_startingLocation;
	        	cl.name = "Custom";
	        	values.add(cl);
	        	cl.location = m_startingLocation;
    		}
		}
		else 
		{
        	// External storage root, given a trailing slash so it compares equal to mount paths
        	// normalised the same way.
        	String externalLocation = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        	if (!externalLocation.endsWith("/"))
    			externalLocation += "/";
        	
        	m_startingLocation = SDKHelper.getDataDirectoryProperty(this);
        	Location dl = new Location();
        	dl.custom = false;
        	// The default entry stores the app's default directory but reports the free space of
        	// the external storage root.
        	dl.location = SDKHelper.getDefaultDataDirectory(this);
        	dl.freelocation = externalLocation;
        	dl.name = "Default (" + externalLocation + ", " + dl.getFree() + ")";
        	values.add(dl);
        			
			// When newMounts is true, parsed mounts become entries; when false, the set is cleared
			// so it can't suppress any fixed-path entry below.
			boolean newMounts = prefs.getBoolean("newMounts", false);
			HashSet<String> mounts = getExternalMounts();
			try
			{
				if (newMounts)
				{
		    		for (String mount : mounts)
					{
						// Only the loop variable gets the slash; set entries keep their raw form,
						// which is why the checks below test each path both with and without a
						// trailing slash.
						if (!mount.endsWith("/"))
							mount += "/";
						if (!mount.equals(externalLocation) && new File(mount).exists())
						{
				        	Location el = new Location();
				        	el.custom = false;
				        	el.location = mount;
				        	el.freelocation = el.location;
				        	el.name = "External (" + mount +  ", " + el.getFree() + ")";
				        	values.add(el);
						}
					}
				}
				else
				{
					mounts.clear();
				}
			} catch (Throwable t)
			{
				SmugMug.log("", t);
			}
			// Fixed candidate paths follow, each added only if it exists and wasn't already found
			// among the mounts; those guarded by !newMounts are tried only while parsed mounts are
			// off.
			if (!mounts.contains("/external_sd/") && !mounts.contains("/external_sd") && new File("/external_sd/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/external_sd/";
	        	el.freelocation = el.location;
	        	el.name = "External (/external_sd/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!newMounts && !mounts.contains("/mnt/external_sd/") && !mounts.contains("/mnt/external_sd") && new File("/mnt/external_sd/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/mnt/external_sd/";
	        	el.freelocation = el.location;
	        	el.name = "External (/mnt/external_sd/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!newMounts && !mounts.contains("/mnt/ext_sdcard/") && !mounts.contains("/mnt/ext_sdcard") && new File("/mnt/ext_sdcard/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/mnt/ext_sdcard/";
	        	el.freelocation = el.location;
	        	el.name = "External (/mnt/ext_sdcard/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!mounts.contains("/Removable/MicroSD/") && !mounts.contains("/Removable/MicroSD") && new File("/Removable/MicroSD/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/Removable/MicroSD/";
	        	el.freelocation = el.location;
	        	el.name = "External (/Removable/MicroSD/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!mounts.contains("/sdcard/external_sd/") && !mounts.contains("/sdcard/external_sd") && new File("/sdcard/external_sd/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/sdcard/external_sd/";
	        	el.freelocation = el.location;
	        	el.name = "External (/sdcard/external_sd/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!newMounts && !mounts.contains("/mnt/sdcard-ext/") && !mounts.contains("/mnt/sdcard-ext") && new File("/mnt/sdcard-ext/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/mnt/sdcard-ext/";
	        	el.freelocation = el.location;
	        	el.name = "External (/mnt/sdcard-ext/, " + el.getFree() + ")";
	        	values.add(el);
			}
			if (!newMounts && !mounts.contains("/mnt/sdcard/removable_sdcard/") && !mounts.contains("/mnt/sdcard/removable_sdcard") && new File("/mnt/sdcard/removable_sdcard/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/mnt/sdcard/removable_sdcard/";
	        	el.freelocation = el.location;
	        	el.name = "External (/mnt/sdcard/removable_sdcard/, " + el.getFree() + ")";
	        	values.add(el);
			}
    		if (!mounts.contains("/sdcard/extStorages/SdCard/") && !mounts.contains("/sdcard/extStorages/SdCard") && new File("/sdcard/extStorages/SdCard/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/sdcard/extStorages/SdCard/";
	        	el.freelocation = el.location;
	        	el.name = "External (/sdcard/extStorages/SdCard/, " + el.getFree() + ")";
	        	values.add(el);
			}
        	if (!newMounts && !mounts.contains("/mnt/extSdCard/") && !mounts.contains("/mnt/extSdCard") && new File("/mnt/extSdCard/").exists())
			{
	        	Location el = new Location();
	        	el.custom = false;
	        	el.location = "/mnt/extSdCard/";
	        	el.freelocation = el.location;
	        	el.name = "External (/mnt/extSdCard/, " + el.getFree() + ")";
	        	values.add(el);
			}
        	if (!newMounts && !mounts.contains("/mnt/sdcard/") && !mounts.contains("/mnt/sdcard"))
			{
        		new File("/mnt/sdcard/");
			}
        	if (!newMounts && !mounts.contains("/mnt/sdcard/ext_sd/") && !mounts.contains("/mnt/sdcard/ext_sd"))
			{
        		new File("/mnt/sdcard/ext_sd/");
			}
        	if (!newMounts && !mounts.contains("/accounts/1000/removable/sdcard/") && !mounts.contains("/accounts/1000/removable/sdcard"))
			{
        		new File("/accounts/1000/removable/sdcard/");
			}
        	Location cl = new Location();
        	cl.custom = true;
        	cl.location = "";
        	cl.freelocation = cl.location;
        	cl.name = "Custom";
        	// VERSION is below KITKAT in this branch, so Custom is always appended here and the
        	// later VERSION >= KITKAT add never runs.
        	if (SDKHelper.VERSION < Build.VERSION_CODES.KITKAT)
        		values.add(cl);
        	
        	// An exact match is needed here, unlike the prefix match in the KitKat branch.
        	boolean found = false;
        	for (Location l : values)
        	{
        		if (l.location.equals(m_startingLocation))
        		{
        			found = true;
        			break;
        		}
        		selection++;
        	}
        	// With no match, selection equals the list size and Custom is already last, so
        	// decrementing points at it. E.g. with three entries, Custom last, selection 3 becomes
        	// 2. Custom takes the starting path so its field opens prefilled.
        	if (!found)
        	{
        		if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT)
        			values.add(cl);
	        	cl.location = m_startingLocation;
        		selection--;
        	}
        }

        		
        final ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
        final Spinner spinner = (Spinner) findViewById(R.id.locations);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// The editable path is shown only for the custom entry, prefilled with its current
				// location.
				Location location = values.get(position);
				if (location.custom)
				{
					EditText et = (EditText)findViewById(R.id.custom);
					et.setText(location.location);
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
        
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Location l = (Location)spinner.getSelectedItem();
				// The typed path is trimmed and given a trailing slash, matching the form of the
				// other entries so the equality check below works, e.g. " /mnt/x " becomes
				// "/mnt/x/".
				if (l.custom)
				{
					l.location = ((EditText)findViewById(R.id.custom)).getText().toString();
					l.location = l.location.trim();
					if (!l.location.endsWith("/"))
						l.location += "/";
					l.freelocation = l.location;
				}
				// Choosing the current location changes nothing and just closes the screen.
				if (l.location.equals(m_startingLocation))
				{
					finish();
					return;
				}
				else
				{
					try
					{
						// mkdirs failures are only printed; the exists check right after decides
						// whether to go on.
						File f = new File(l.freelocation);
						if (!f.exists())
							f.mkdirs();
					} catch (Throwable t)
					{
						t.printStackTrace();
					}
					if (!new File(l.freelocation).exists())
					{
						new MaterialDialog.Builder(DownloadLocationActivity.this)
								.title("Error")
								.content("The location " + l.freelocation + " does not exist and could not be created.")
								.positiveText(R.string.dialog_ok)
								.show();
						return;
					}
					// Sync statistics are keyed per user; with no current user the key suffix is
					// empty.
					String user = prefs.getString("currentUser", null);
					if (user == null)
						user = "";
		            long lastSync = prefs.getLong("SyncDate" + user, 0);

		            String extra = "";
		            // The space check runs only once a sync has been recorded, meaning SyncDate is
		            // nonzero.
		            if (lastSync != 0)
		            {
			            long thumbSize = prefs.getLong("SyncThumbSize" + user, 0);
			            long printSize = prefs.getLong("SyncPrintSize" + user, 0);
			            // Room left after the recorded thumbnail and print sizes move over; below
			            // 96 MB (100663296 bytes) the move is refused. E.g. 2 GB free with 1.5 GB
			            // of photos leaves 0.5 GB and passes.
			            long free = l.getFreeSpace() - thumbSize - printSize;
			            if (free < (1024 * 1024 * 96))
			            {
							new MaterialDialog.Builder(DownloadLocationActivity.this)
									.title("Error")
									.content("The location " + l.freelocation + " does not have enough free space for your downloaded photos.")
									.positiveText(R.string.dialog_ok)
									.show();
							return;
			            }
			            NumberFormat formatter = new DecimalFormat("#########.#");
			            extra = "\n\nApproximately " + formatter.format((thumbSize  + printSize) / (GB * 1.0)) + " GB will be moved, leaving " + formatter.format(free / (GB * 1.0)) + " GB free in the new location.";
		            }
					// If app files exist under the old location, photos must be moved, so the user
					// confirms and LocationMoveActivity does the move; otherwise the new path is
					// just saved.
					String prefix = SDKHelper.getStorageLocationPrefix(m_startingLocation);
					if (new File(m_startingLocation + prefix + SDKHelper.getAppId() + "/files/").exists())
					{
						new MaterialDialog.Builder(DownloadLocationActivity.this)
								.title(R.string.areyousure)
								.content("Are you sure you want to move photos to " + l.freelocation + "?" + extra)
								.positiveText(R.string.dialog_yes)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										Intent intent = new Intent(DownloadLocationActivity.this, LocationMoveActivity.class);
										intent.putExtra("oldLocation", m_startingLocation);
										intent.putExtra("newLocation", l.location);
										// Request code 98 is what onActivityResult checks before
										// closing this screen.
										startActivityForResult(intent, 98);
									}
								})
								.negativeText(R.string.dialog_no)
								.show();
					}
					else
					{
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("storageLocation", l.location);
						edit.apply();
						finish();
					}
				}
			}
        });
		

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		// Only a successful move closes the picker; any other result leaves it open.
		case 98:
		{
			if (resultCode == RESULT_OK)
			{
				finish();
			}
		}
		break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void stopProgress()
	{
		// The null check and the reset to null make repeated calls harmless; dismiss exceptions
		// are printed and ignored.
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
		// Any progress dialog still showing is dismissed whenever the activity pauses.
		stopProgress();
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    // The toolbar home arrow acts like Cancel.
	    case android.R.id.home:
	    	finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
