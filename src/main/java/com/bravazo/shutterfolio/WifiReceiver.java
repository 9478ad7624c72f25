/*
 * Starts SyncService when the network changes, choosing the request from whether the active
 * network is Wi-Fi. On Wi-Fi, it asks for an instant upload only if "autouploadInstantly" is on
 * (default off). On any other network or none, it sends "wifioff" unless the "wifi" preference is
 * off (default on).
 */
package com.bravazo.shutterfolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent inIntent)
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = conMan.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, which is handled like a non-Wi-Fi
		// connection.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autouploadInstantly", false))
			{
				Intent i = new Intent();
				i.setClass(context, SyncService.class);
				i.putExtra("instantupload", true);
				context.startService(i);
			}
		}
		else
		{
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi", true))
			{
				Intent i = new Intent(context, SyncService.class);
				i.putExtra("wifioff", true);
				context.startService(i);
			}
		}
	}
}
