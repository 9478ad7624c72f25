/*
 * Collects a user id and password and hands them to a background login task. The intent's "add"
 * flag and an optional serialized Account are stored as flags that pass through to the task. The
 * Account also pre-fills both fields and switches to edit mode. While the task runs, a
 * non-cancelable progress dialog is shown; it is kept so stopProgress or onPause can dismiss it.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.storage.Account;
import com.bravazo.shutterfolio.tasks.LoginAsyncTask;

public class LoginActivity extends Activity implements View.OnClickListener, IProgress
{
	private Button m_loginButton = null;
	private EditText m_userIdField = null;
	private EditText m_passwordField = null;
	private MaterialDialog m_progressDialog = null;
	/**
	 * Both flags are set only in onCreate from the intent and are forwarded unchanged to
	 * LoginAsyncTask.
	 */
	private boolean m_add = false;
	private boolean m_edit = false;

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
        
        setContentView(R.layout.login);
        
        m_loginButton = (Button)findViewById(R.id.login);
        m_loginButton.setOnClickListener(this);
        m_userIdField = (EditText)findViewById(R.id.userid);
        m_passwordField = (EditText)findViewById(R.id.password);
        Intent i = getIntent();
        if (i.getBooleanExtra("add", false))
        	m_add = true;
        Object o = i.getSerializableExtra("account");
        if (o != null)
        {
        	Account a = (Account)o;
        	m_edit = true;
        	m_userIdField.setText(a.getUser());
        	m_passwordField.setText(a.getPassword());
        }
		
        
        
	}
	
	@Override
	public void stopProgress()
	{
		// A dismiss failure is printed and ignored, and the field is cleared either way, so
		// repeated calls are harmless.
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

	@Override
	public void onClick(View v)
	{	
		String user = m_userIdField.getText().toString();
		String password = m_passwordField.getText().toString();
		// Blank input, including input of only spaces, shows an error and starts nothing. The user
		// is checked first, so when both fields are empty only the missing-user error appears.
		if (user == null || user.trim().equals(""))
		{
			Constants.showError(this, R.string.error_nouser, Constants.DURATION_ERROR);
		}
		else if (password == null || password.trim().equals(""))
		{
			Constants.showError(this, R.string.error_nopassword, Constants.DURATION_ERROR);
		}
		else
		{
    		String title = this.getResources().getString(R.string.settings_account);
    		String login = this.getResources().getString(R.string.loggingin);
        	// The dialog is stored before the task starts, so a pause can dismiss it.
        	m_progressDialog = MyProgressDialog.show(this, title, login, true, false);
        	
        	Account account = new Account(user, password);
			LoginAsyncTask lat = new LoginAsyncTask(this, account, true, null, m_add, m_edit);
	    	lat.execute();
		}
	}
}
