/*
 * Shows the app's accounts as one row each: a fixed "Default" entry, then the names stored in the
 * "userAccounts" preference. The "currentUser" preference decides which row is marked active, and
 * a missing value means Default. Selecting a row sends a forceoff request to SyncService, rewrites
 * currentUser and returns to SelectAlbumActivity. The Login button passes the stored account to
 * LoginActivity, and Delete runs a background delete task that reports through a progress dialog
 * held by the parent activity.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.AccountsActivity;
import com.bravazo.shutterfolio.LoginActivity;
import com.bravazo.shutterfolio.MyProgressDialog;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SelectAlbumActivity;
import com.bravazo.shutterfolio.SyncService;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.AccountFile;
import com.bravazo.shutterfolio.tasks.DeleteAccountAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AccountsAdapter extends BaseAdapter
	{	
		private AccountsActivity	m_parent = null;
		/**
		 * Row order is Default at position 0, then the stored names in stored order. The list is
		 * built once, in the constructor.
		 */
		private List<String>		m_accounts = null;
				
		public AccountsAdapter(AccountsActivity parent)
			{
				m_parent = parent;

				m_accounts = new ArrayList<String>();
				m_accounts.add("Default");
								
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);

				String userAccounts = prefs.getString("userAccounts", null);

				if (userAccounts != null)
					{
						// StringTokenizer treats each character of the delimiter string as a
						// separator and skips runs of them, so "a<&&>b" yields "a" and "b".
						StringTokenizer text = new StringTokenizer(userAccounts, "<&&>");
						String name;
						
						while (text.hasMoreElements())
							{
								name = text.nextToken();
								m_accounts.add(name);
							}
					}
			}
		
		public int getCount()
			{
				return m_accounts.size();
			}
		
		public Object getItem(int item)
			{
				return m_accounts.get(item);
			}
		
		public long getItemId(int item)
			{
				// The id comes from the name's hash, so two equal names get equal ids.
				return m_accounts.get(item).hashCode();
			}
		
		public View getView(int position, View view, ViewGroup parent)
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);

				String currentuser = prefs.getString("currentUser", null);
				
				final String user = m_accounts.get(position);
				
				LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A fresh row is inflated on every call and the recycled view is ignored, so each
	            // row gets exactly one set of listeners.
	            View v = vi.inflate(R.layout.account, null);
				
				v.setId(position);
	            
	            TextView text = (TextView)v.findViewById(R.id.user);
	            text.setTextColor(Color.WHITE);
	            text.setTextSize(20);
				text.setText(user);
				
				// The active row is the stored user, or Default when none is stored. It keeps
				// Login and loses Delete. Other rows lose Login, and the Default row never shows
				// Delete.
				if (user.equals(currentuser) || (currentuser == null && user.equals("Default")))
					{
						((ImageView)v.findViewById(R.id.image)).setImageResource(R.drawable.accountselected);
						v.findViewById(R.id.delete).setVisibility(View.GONE);
					}
				else
					{
						v.findViewById(R.id.login).setVisibility(View.GONE);
						((ImageView)v.findViewById(R.id.image)).setImageResource(R.drawable.account);
						if (user.equals("Default"))
							v.findViewById(R.id.delete).setVisibility(View.GONE);
					}
				Button select = (Button)v.findViewById(R.id.select);
				select.setOnClickListener(new View.OnClickListener()
					{					
						public void onClick(View v)
							{
								Intent i = new Intent();
								i.setClass(m_parent, SyncService.class);
								i.putExtra("forceoff", true);
								m_parent.startService(i);
								
								// Read before the edit below, because the previous value decides
								// whether the auto-upload notice appears.
								String current = prefs.getString("currentUser", null);
								SharedPreferences.Editor edit = prefs.edit();
								// change user
								if (!user.equals("Default"))
									edit.putString("currentUser", user);
								else
									edit.remove("currentUser");
								SDKHelper.commit(edit);
																										
								boolean autoupload = prefs.getBoolean("autoupload", false);
								// The notice shows only when moving from Default (stored as null)
								// to a named account while autoupload is on. Navigation then waits
								// for OK; in every other case it happens at once.
								if (current == null && autoupload && !user.equals("Default"))
									new MaterialDialog.Builder(m_parent)
											.content("Auto uploads will only occur while the account is the \"Default\" account.")
											.positiveText(R.string.dialog_ok)
											.onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										 			Intent data = new Intent(m_parent, SelectAlbumActivity.class);
										 			// CLEAR_TOP reuses an existing SelectAlbumActivity
										 			// in the task and finishes the activities above it.
										 			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										 			m_parent.startActivity(data);
													}
		
												
											})
											.show();
								else
									{									
										Intent data = new Intent(m_parent, SelectAlbumActivity.class);
										data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										m_parent.startActivity(data);
									}
							}
					});
				Button login = (Button)v.findViewById(R.id.login);
				login.setOnClickListener(new View.OnClickListener()
					{					
						public void onClick(View v)
							{
								Intent i = new Intent();
								i.setClass(m_parent, LoginActivity.class);
								try {
									FileInputStream in = SDKHelper.openFileInput(m_parent, AccountFile.FILENAME);
									// Passes the first stored account. If the file is missing or
									// cannot be read, the error is logged and LoginActivity still
									// starts, without the extra.
									i.putExtra("account", (Serializable) AccountFile.read(in).get(0));
								} catch (FileNotFoundException e) {
									SmugMug.log("Account file "+AccountFile.FILENAME+" was not found.");
								} catch (Throwable t) {
									SmugMug.log("Error opening account file '"+AccountFile.FILENAME+"'", t);
								}
								// The result comes back to the parent activity under request code
								// 201.
								m_parent.startActivityForResult(i, 201);
							}
					});			
				Button delete = (Button)v.findViewById(R.id.delete);
				delete.setOnClickListener(new View.OnClickListener()
					{					
						public void onClick(View v)
							{
								new MaterialDialog.Builder(m_parent)
										.content(R.string.account_askdeletelogin)
										.positiveText(R.string.dialog_yes)
										.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								        	String del = m_parent.getResources().getString(R.string.account_remove);
								        	String ing = m_parent.getResources().getString(R.string.account_removefiles);
								        	MaterialDialog progressDialog = MyProgressDialog.show(m_parent, del, ing, true, false);
								        	// The dialog is handed to the parent before the delete
								        	// task starts.
								        	m_parent.setProgress(progressDialog);
											new DeleteAccountAsyncTask(m_parent, user).execute();
										}


								}).negativeText(R.string.dialog_no).show();
							}
					});			
	            return v;
			}
    }
