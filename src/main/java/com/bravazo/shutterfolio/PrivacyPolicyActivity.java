/*
 * Shows the privacy policy page in a WebView, with an up button that closes the screen.
 */
package com.bravazo.shutterfolio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class PrivacyPolicyActivity extends AppCompatActivity
{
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
		setContentView(R.layout.tips);
		SDKHelper.homeUp(this);
		 
		getIntent().getStringExtra("url");
		WebView web = (WebView)findViewById(R.id.web);
		web.loadUrl("http://www.photoapps.example/privacy.html");
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean retval = true;
        switch (item.getItemId())
        {
	        // The home item closes the screen, and every other item goes to the default handling.
	        case android.R.id.home:
	        	finish();
	        	break;
	        default:
	        	retval = super.onOptionsItemSelected(item);
	        	break;
        }
        return retval;
    }
}
