/*
 * Logs an account in off the UI thread and, on success, records it as the current user and opens
 * the album picker. doInBackground writes the new account into the "currentUser" preference before
 * calling login, and if login throws it restores the previous value or removes the key, so a
 * failed attempt leaves the preference as it was. onPostExecute reads the outcome from m_exception
 * and m_oldUser. It acts only when m_reportErrors is set: it shows an error dialog, or it updates
 * the "userAccounts" list and the account file and then starts SelectAlbumActivity.
 */
package com.bravazo.shutterfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.IProgress;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SelectAlbumActivity;
import com.bravazo.shutterfolio.SyncService;
import com.bravazo.shutterfolio.exceptions.CaptchaRequiredException;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugBasicOperations;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.storage.AccountFile;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LoginAsyncTask extends AsyncTask<Object,Void,Object> {
	private Activity m_activity = null;
	private boolean m_reportErrors                    = false;
	private UserException m_exception                 = null;
	private Account m_account                         = null;
	/**
	 * Passed unchanged to login and may be null.
	 */
	private CaptchaRequiredException m_ce             = null;
	/**
	 * The "currentUser" value read before it is overwritten, or null when no account was current.
	 * doInBackground sets it and onPostExecute reads it.
	 */
	private String m_oldUser                          = null;
	private boolean m_addAccount                      = false;
	private boolean m_editAccount                      = false;
	
	public LoginAsyncTask(Activity activity, Account account, boolean reportErrors, CaptchaRequiredException ce, boolean add, boolean edit) {
		m_activity = activity;
		m_account = account;
		m_reportErrors = reportErrors;
		m_ce = ce;
		m_addAccount = add;
		m_editAccount = edit;
	}
    protected Object doInBackground(Object... args) {
    	boolean error = false;
    	try {
		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
		    m_oldUser = preferences.getString("currentUser", null);
		    // The preference changes only when adding an account, or when editing while some user
		    // is already current. An edit with no current user leaves the preference alone.
		    if (m_addAccount || (m_oldUser != null && m_editAccount)) {
			    Editor edit = preferences.edit();
			    edit.putString("currentUser", m_account.getUser());
			    SDKHelper.commit(edit);
		    }
		    // The stored session time is cleared before every login attempt, whether adding,
		    // editing or neither.
		    SDKHelper.deleteSessionTime(m_activity);
	    	SmugBasicOperations.login(m_activity.getBaseContext(), m_account, m_ce);
    	}
    	catch (UserException e) {
    		error = true;
    		m_exception = e;
    	}
    	catch (Throwable t) {
    		error = true;
    		SmugMug.log("", t);
    		m_exception = new UserException(R.string.error_unexpected);
    	}
    	// Rollback on any failure: the earlier user is put back, or the key is removed if there
    	// was none, so the preference never names an account whose login failed.
    	if (error) {
		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
		    Editor edit = preferences.edit();
			if (m_oldUser != null) {
			   	 edit.putString("currentUser", m_oldUser);
			}
		    else {
		    	edit.remove("currentUser");
		    }
		    SDKHelper.commit(edit);
    	}
    	return null;
    }
    protected void onPostExecute(Object result) {
    	// When m_reportErrors is false this method does nothing at all: no progress stop, no
    	// dialog, no preference update and no navigation.
    	if (m_reportErrors) {
    		((IProgress)m_activity).stopProgress();
    	}
    	if (m_exception != null && m_reportErrors) {
    		SmugMug.log("e", m_exception);
    		if (Constants.FORCE_DEBUG) {
    			Constants.sendEmail(m_activity, SmugMug.m_logBuilder.toString());
    		}
    		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    	}
    	else if (m_reportErrors) {
	       // This is the same condition as the preference switch in doInBackground: the current
	       // account changed, so the sync service is started with the "forceoff" extra.
	       if (m_addAccount || (m_editAccount && m_oldUser != null)) {
	    	   Intent intent = new Intent();
	    	   intent.setClass(m_activity, SyncService.class);
	    	   intent.putExtra("forceoff", true);
	    	   m_activity.startService(intent);
	       }
	       if (m_addAccount) {
	           SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
	           // userAccounts holds user names joined by "<&&>", and the first one is stored bare.
	           // For example, null becomes "u1", and "u1" becomes "u1<&&>u2".
	           String userAccounts = preferences.getString("userAccounts", null);
	           if (userAccounts != null) {
	        	   userAccounts += "<&&>" + m_account.getUser();
	           }
	           else {
	        	   userAccounts = m_account.getUser();
	           }
	           Editor edit = preferences.edit();
	           edit.putString("userAccounts", userAccounts);
	           SDKHelper.commit(edit);
	       }
	       else if (m_editAccount && m_oldUser != null) {
	           SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
	           String userAccounts = preferences.getString("userAccounts", null);
	           if (userAccounts != null) {
	        	   Editor edit = preferences.edit();
	        	   String newPrefs = "";
	        	   // StringTokenizer treats each of '<', '&' and '>' as a separate delimiter and
	        	   // skips empty tokens. The old name is replaced in place and order is kept:
	        	   // "u1<&&>u2" with old "u2" and new "u3" becomes "u1<&&>u3".
	        	   StringTokenizer st = new StringTokenizer(userAccounts, "<&&>");
	        	   while (st.hasMoreElements()) {
	        		   String prefUser = st.nextToken();
	        		   if (m_oldUser.equals(prefUser)) {
	        			   if (newPrefs.equals("")) {
	        				   newPrefs = m_account.getUser();
	        			   }
	        			   else {
	        				   newPrefs += "<&&>" + m_account.getUser();
	        			   }
	        		   }
	        		   else {
	        			   if (newPrefs.equals("")) {
	        				   newPrefs = prefUser;
	        			   }
	        			   else {
	        				   newPrefs += "<&&>" + prefUser;
	        			   }
	        		   }
	        	   }
	        	   edit.putString("userAccounts", newPrefs);
		           SDKHelper.commit(edit);
	           }
	       }
    	   // The account file is rewritten to hold just this one account. A failure here is only
    	   // logged, and navigation still happens.
    	   List<Account> accounts = new ArrayList<Account>();
    	   accounts.add(m_account);
    	   
    	   try {
			   FileOutputStream fos = SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE);
			   AccountFile.write(fos, accounts);
			   SmugMug.getInstance(m_activity, m_account);
    	   } catch (Throwable t) {
    		   SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
    	   }
    	   Intent selectAlbumIntent = new Intent(m_activity, SelectAlbumActivity.class);
    	   // CLEAR_TOP removes activities above an existing SelectAlbumActivity instead of
    	   // stacking another one.
    	   selectAlbumIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	       // A refresh is requested only when the current account changed.
	       if (m_addAccount || (m_editAccount && m_oldUser != null)) {
	    	   selectAlbumIntent.putExtra("forceRefresh", true);
	       }
    	   m_activity.startActivity(selectAlbumIntent);
    	}
    }
}
