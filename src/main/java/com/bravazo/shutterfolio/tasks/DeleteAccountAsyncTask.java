/*
 * Removes a stored user account in the background. It deletes the user's folder under the app's
 * files directory, then drops the name from the "userAccounts" preference, whose entries are
 * joined with "<&&>". Every error is only logged, so onPostExecute always stops the
 * AccountsActivity's progress and refreshes it, even after a failure.
 */
package com.bravazo.shutterfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.shutterfolio.AccountsActivity;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.io.File;
import java.util.StringTokenizer;

public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private AccountsActivity m_activity = null;
	private String m_user = null;

	public DeleteAccountAsyncTask(AccountsActivity activity, String user) {
		m_activity = activity;
		m_user = user;
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			String file = SDKHelper.getDataDirectoryProperty(m_activity);
			// The folder is "USER_" plus the URI-encoded user name, so spaces or slashes in a name
			// stay within one path segment.
			File ad = new File(file + SDKHelper.getAppId() + "/files/USER_" + Uri.encode(m_user) + "/");
			delete(ad);
			String list = prefs.getString("userAccounts", null);
			if (list != null) {
		    	// StringTokenizer splits on any single character of "<&&>", so a run of delimiters
		    	// between names yields no empty tokens.
		    	StringTokenizer str = new StringTokenizer(list, "<&&>");
		    	SharedPreferences.Editor edit = prefs.edit();
	   			String newList = "";
		    	while (str.hasMoreElements()) {
	    			String name = str.nextToken();
	    			// Every token equal to the user is dropped, duplicates included, and the rest
	    			// are rejoined. For example, "a<&&>b<&&>a" without "a" becomes "b".
	    			if (!m_user.equals(name)) {
	   					if (newList.equals(""))
	   						newList = name;
	   					else
	   						newList += "<&&>" + name;
	   					
	    			}
		    	}
				edit.putString("userAccounts", newList);
				SDKHelper.commit(edit);
			}
		}
		catch (Throwable t) {
			SmugMug.log("", t);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object bm) {
		m_activity.stopProgress();
		m_activity.refresh();
	}
	
	/**
	 * Files are removed before their directory, because File.delete fails on a non-empty
	 * directory. A cancel returns at once and leaves the current directory and its parents in
	 * place.
	 */
	private void delete(File file) {
		if (file != null) {
			File[] liste = file.listFiles();
			if (liste != null) {
				for (File toDelete : liste) {
					if (isCancelled())
						return;
					if (toDelete.isDirectory())
						delete(toDelete);
	                else {
						Log.i("shutterfolio", "SyncService - Deleting file: " + toDelete.getAbsolutePath());
		                toDelete.delete();
	                }
				}
			}
			file.delete();
		}
	}

}
