/*
 * Hosts the upload screens in a single fragment container. onCreate applies the optional English
 * locale, shows a progress view, starts and binds SyncService and, from Android M, asks for
 * storage read permission. The screen is chosen only in finishInit, which first runs once the
 * binder connects. It shows the prepare fragment when the intent carries EXTRA_STREAM photos,
 * otherwise the uploading fragment when saved manual-upload failures or the service's own upload
 * data exist, and else the prepare fragment. m_service is public because the fragments read it,
 * and onDestroy clears the bound service before unbinding.
 */
package com.bravazo.shutterfolio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UploaderActivity extends AppCompatActivity implements ServiceConnection 
{
    private SmugMug m_smugMug = null;

    /**
     * Null until onServiceConnected and again after a disconnect; UploadingActivity polls this
     * field and talks to the service through it.
     */
    public SyncServiceBinder m_service = null;

	@Override
	public void onServiceConnected(ComponentName classname, IBinder service) {
    	SmugMug.log("onServiceConnected - " + service);
		// finishInit is posted to the UI thread because it changes views and commits fragment
		// transactions.
		m_service = (SyncServiceBinder)service;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	finishInit(getIntent());
            }
        });
	}
    @Override
    protected void onDestroy() {
        // The binder is cleared only while m_service is set; unbinding follows in every case.
        if (m_service != null)
        	m_service.clear();
        unbindService(this);
        super.onDestroy();
    }

	@Override
	public void onServiceDisconnected(ComponentName classname) {
    	SmugMug.log("onServiceConnected");
		m_service = null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        boolean engLocale = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("english", false);
        if (engLocale) {
        	// The system locale is saved only on the first English switch, so later launches keep
        	// the original one for restoring.
        	if (System.getProperty("oldSysLocale") == null)  
        		System.setProperty("oldSysLocale",Locale.getDefault().toString());  

        	Locale locale = new Locale("en");  
            Locale.setDefault(locale);  
            Configuration config = new Configuration();  
            config.locale = locale;  
            getBaseContext().getResources().updateConfiguration(config,   
                    getBaseContext().getResources().getDisplayMetrics()); 
        }
        else if (System.getProperty("oldSysLocale") != null) {
        	// The saved string comes from Locale.toString(), such as "fr_FR": language and region.
        	String[] parts = System.getProperty("oldSysLocale").split("_", 3);
        	// The split keeps at most three parts and uses the first two: "de" becomes
        	// Locale("de", ""), and "ja_JP_JP" becomes Locale("ja", "JP") with the third part
        	// dropped.
        	Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");  
            Locale.setDefault(locale);  
            Configuration config = new Configuration();  
            config.locale = locale;  
            getBaseContext().getResources().updateConfiguration(config,   
                    getBaseContext().getResources().getDisplayMetrics()); 
            // Removing the property means the next English switch saves the then-current locale
            // anew.
            System.getProperties().remove("oldSysLocale"); 
        }

        setContentView(R.layout.upload2);
        
        SDKHelper.homeUp(this);
        
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
		Intent intent = new Intent();
        intent.setClass(this, SyncService.class);
        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy, so uploads can go on.
        startService(intent);
        bindService(new Intent(this, SyncService.class), this, Context.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        		// Request code 1 is matched in onRequestPermissionsResult; the binding above
        		// continues meanwhile, so finishInit may show a screen before the answer arrives.
        		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        	}        		
        }
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
	        case 1:
	
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	
	        		// Permission granted: the prepare fragment replaces any that finishInit showed.
	        		showPrepareFragment();        	
	            } else {
	
	    			// Denial closes the whole activity, whatever screen finishInit already chose.
	    			finish();
	            }
	            break;
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// A new intent reruns the screen choice with that intent's extras rather than those from
		// getIntent().
		init(intent);
	}
	private void init(Intent i) {
		finishInit(i);
	}
	/**
	 * Chooses the first screen for the "account" extra or, without it, the first stored account;
	 * if none can be read, a dialog offers to open the full app instead.
	 */
	private void finishInit(Intent i) {
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        findViewById(R.id.progressLayout).setVisibility(View.GONE);
		
        Account account = (Account)i.getSerializableExtra("account");
        boolean error = false;
        List<Account> accounts = null;
        
        // An explicit account wins and skips reading the account file.
        if (account != null)
        	accounts = Collections.singletonList(account);
        else {
	        try {
	        	FileInputStream stream = SDKHelper.openFileInput(UploaderActivity.this, AccountFile.FILENAME);
	            accounts = AccountFile.read(stream);
	        }
	        catch (Throwable t) {
	        	// Any failure reading the stored accounts leads to the start-app dialog below.
	        	error = true;
	        }
        }
            if (!error && accounts != null && accounts.size() != 0) {
        		// Only the first account is used when several are stored.
        		m_smugMug = SmugMug.getInstance(this, accounts.get(0));
            	Intent intent = new Intent().setClass(this, UploadPreparing.class);
                intent.putExtra("account", m_smugMug.getAccount());

                // photosToUpload is set only when EXTRA_STREAM holds a single Parcelable or an
                // ArrayList; any other value counts as no photos.
                boolean photosToUpload = false;
            	if (i.getExtras() != null) {
                	Object urls = i.getExtras().get(Intent.EXTRA_STREAM);
                	
                	if (urls instanceof Parcelable) {
                		photosToUpload = true;
                		intent.putExtra(Intent.EXTRA_STREAM, (Parcelable)urls);
                	}
                	else if (urls instanceof ArrayList<?>) {
                		photosToUpload = true;
                		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Parcelable>)urls);
                	}
            	}
                intent = new Intent().setClass(this, UploadingActivity.class);
                intent.putExtra("account", m_smugMug.getAccount());
            	if (photosToUpload) {
            		showPrepareFragment();        	
            	}
            	else {
					// Saved failures are checked first; only without them is the live service's
					// list consulted, which needs m_service to be set.
					List<UploadData> failures = SyncService.readManualUploadFailures(this);
            			
            		if (failures != null && failures.size() > 0) {
                		// uploading previous photos - these can be by widget or selected uploads
            				showUploadingFragment();
            		}
            		else {
            			// On the first call this runs after onServiceConnected has set m_service.
            			List<UploadData> data = m_service.getUploadData();
            			if (data != null && data.size() > 0)
            				showUploadingFragment();
            			else
            				showPrepareFragment();
            		}
            	}
			}
			else {
	            // With no readable account, the dialog's positive button opens SelectAlbumActivity
	            // and closes this activity; cancelling just closes it.
	            new MaterialDialog.Builder(this)
	            .title(R.string.start_app)
	            .content(R.string.start_full)
	            .positiveText(R.string.start_app)
	            .onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {

						Intent intent = new Intent();
		                intent.setClass(UploaderActivity.this, SelectAlbumActivity.class);
		                startActivity(intent);
		            	finish();
					}})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		            	finish();
					}})
				.show();
			}
	}

    /**
     * Each call replaces the fragment in the container, so one screen shows.
     */
    public void showPrepareFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new UploadPreparing(), "uploadPreparing").commit();
    }
    
    /**
     * Uses the same container and replace as showPrepareFragment; the new fragment reads m_service
     * while it builds its view.
     */
    public void showUploadingFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new UploadingActivity(), "uploading").commit();
    }
}
