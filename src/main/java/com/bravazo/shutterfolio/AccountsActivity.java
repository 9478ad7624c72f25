/*
 * Screen that lists stored accounts and lets the user add another through LoginActivity. Tapping
 * Add opens LoginActivity with request code 201, first showing a warning dialog when no current
 * user is stored but auto upload is on. A successful result for that code jumps to
 * SelectAlbumActivity. refresh rebuilds the list and picks the header text from the entry count.
 * IProgress calls hand this screen a progress dialog, which is dismissed again on pause.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.AccountsAdapter;

public class AccountsActivity extends AppCompatListActivity implements IProgress
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);	

		SDKHelper.homeUp(this);

		Button add = (Button)findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Both settings are read fresh on every tap, so changes made elsewhere since
	        	// onCreate take effect.
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AccountsActivity.this);
	    		String currentUser = preferences.getString("currentUser", null);
	    		boolean autoupload = preferences.getBoolean("autoupload", false);
	    		
	    		// The warning appears only when no currentUser is stored and autoupload is on. In
	    		// every other case LoginActivity opens at once, with the same extra and request
	    		// code as in the dialog's positive callback.
	    		if (currentUser == null && autoupload) {
	    			new MaterialDialog.Builder(AccountsActivity.this)
	    			.content("Auto uploads will only occur while the account is set to the \"Default\" account." )
	    			.positiveText(R.string.dialog_ok)
	    			.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				            Intent i = new Intent();
				            i.setClass(AccountsActivity.this, LoginActivity.class);
				            i.putExtra("add", true);
				            // 201 is the request code that onActivityResult checks, so both launch
				            // paths must use it.
				            startActivityForResult(i, 201);
						}})
		            .show();
	    		}
	    		else {
		            Intent i = new Intent();
		            i.setClass(AccountsActivity.this, LoginActivity.class);
		            i.putExtra("add", true);
		            AccountsActivity.this.startActivityForResult(i, 201);
	    		}
	        }
	    });

		// Descendants can take focus before the list itself, so controls inside the rows stay
		// reachable by key or remote.
		getListView().setFastScrollEnabled(false);
		getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
        SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		refresh();

		// On TV there is no touch, so focus starts on the action bar.
		if (SDKHelper.isTV(this))
			findViewById(R.id.actionbar).requestFocus();
				
	}
	
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {	
	    // Only an OK result from the add request moves on. CLEAR_TOP finishes the activities
	    // stacked above an existing SelectAlbumActivity instead of adding a second copy.
	    if (resultCode == Activity.RESULT_OK && requestCode == 201) {
	    	Intent i = new Intent(this, SelectAlbumActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    public void refresh()
    {
        // A new adapter is built on each call. Two or more entries get the normal header, while a
        // count of 0 or 1 gets the empty header.
        setListAdapter(new AccountsAdapter(this));
        if (getListAdapter().getCount() > 1)
        	((TextView)findViewById(R.id.headertext)).setText(R.string.account_header);
        else
        	((TextView)findViewById(R.id.headertext)).setText(R.string.account_headerempty);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	

	/**
	 * Set through setProgress and dismissed by stopProgress; it stays null until a dialog is
	 * handed in.
	 */
	private MaterialDialog m_progressDialog = null;
	
	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				// Dismiss errors are printed rather than thrown, so a failed dismiss cannot crash
				// onPause.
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
		stopProgress();
		super.onPause();		
	}	
}
