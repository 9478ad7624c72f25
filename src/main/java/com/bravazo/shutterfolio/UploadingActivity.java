/*
 * A fragment that lists SyncService's uploads, reached through the host UploaderActivity's public
 * m_service, which getService waits up to about two seconds for. Once its view is built it
 * registers itself as the service's UploadServiceListener, so uploadsChanged rebuilds the adapter
 * from the service's list, and onDestroyView unregisters it. After each rebuild,
 * calculateEnablement decides whether cancel or clear and retry show and whether the empty message
 * appears. Clear sends SyncService an empty list with reset set, and retry turns failed items back
 * to new and resends the service's list.
 */
package com.bravazo.shutterfolio;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.shutterfolio.adapters.UploadingListAdapter;
import com.bravazo.shutterfolio.data.UploadData;

import java.util.ArrayList;

public class UploadingActivity extends Fragment implements UploadServiceListener
{
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	}
    /**
     * Polls every 100 ms while m_service is null, adding 100 to count per pass, so there are at
     * most 20 sleeps, about two seconds. The calling thread is blocked meanwhile and interruptions
     * are ignored. Returns null when detached or still unbound.
     */
    public SyncServiceBinder getService() {
    	SyncServiceBinder service = null;
    	
    	if (getActivity() != null) {
        	int count = 0;
    		while (((UploaderActivity)getActivity()).m_service == null && count < 2000) {
    			try {
    				Thread.sleep(100);
    			}
    			catch (Exception e) {}
    			count += 100;
    		}
			service = ((UploaderActivity)getActivity()).m_service;
    	}
    	return service;
    }
    
    public ListView getListView() 
    {
    	if (getView() != null)
    		return (ListView)getView().findViewById(R.id.list);
    	else
    		return null;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
    	View view = inflater.inflate(R.layout.uploading, container, false);
       	((TextView)view.findViewById(R.id.nophotos)).setText(R.string.loadingprogress);
    	view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        		// Cancel with no item is sent only when bound; with a null service the button does
        		// nothing.
        		if (((UploaderActivity)getActivity()).m_service != null)
        			((UploaderActivity)getActivity()).m_service.cancel();
			}});
    	view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        		Intent intent = new Intent();
    	        intent.setClass(getActivity(), SyncService.class);
    	        ArrayList<UploadData> list = new ArrayList<UploadData>();
    	        // The service gets an empty list plus reset=true; locally the list gets an empty
    	        // adapter at once, without waiting for the service.
    	        intent.putExtra("UploadData", list);
    	        intent.putExtra("reset", true);
    	        getActivity().startService(intent);
    	        UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, new ArrayList<UploadData>());
    	        ((ListView)getView().findViewById(R.id.list)).setAdapter(adapter);
    	        getView().findViewById(R.id.clear).setVisibility(View.GONE);
    	        getView().findViewById(R.id.retry).setVisibility(View.GONE);
    	        getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);

       	        // With zero items, calculateEnablement hides the list, shows the no-uploads text
       	        // and disables the cancel button just made visible.
       	        calculateEnablement(getView());
			}});
    	view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getService() == null)
					return;
				// convert any failures back to STATE_NEW so they are retried and display
				UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, getService().getUploadData());
				// Scrolling is chosen before failures are reset, so a failed item is never the
				// selection target.
				int count = adapter.getCount();
				int i;
				for (i=0; i<count; i++) {
					UploadData data = (UploadData)adapter.getItem(i);
					// Scrolls to the first item that is neither complete nor failed.
					if (data.m_status != UploadData.STATE_COMPLETE && data.m_status != UploadData.STATE_FAILED) {
						((ListView)getView().findViewById(R.id.list)).setSelection(i);
						break;
					}
				}

		        calculateEnablement(getView());
				
				for (i=0; i<count; i++) {
					UploadData data = (UploadData)adapter.getItem(i);
					// Failed items are reset to new so the service picks them up again; this
					// changes the service's own list objects.
					if (data.m_status == UploadData.STATE_FAILED) {
						data.m_status = UploadData.STATE_NEW;
					}
				}
				((ListView)getView().findViewById(R.id.list)).setAdapter(adapter);

        		Intent intent = new Intent();
    	        intent.setClass(getActivity(), SyncService.class);
    	        // The whole service list, including completed items, is sent back with its
    	        // failures now set to new.
    	        intent.putExtra("UploadData", (ArrayList<UploadData>)getService().getUploadData());
    	        getActivity().startService(intent);

    	        getView().findViewById(R.id.clear).setVisibility(View.GONE);
    	        getView().findViewById(R.id.retry).setVisibility(View.GONE);
    	        getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);

    	        // The host activity is passed as the connection; when its onServiceConnected runs,
    	        // finishInit picks the screen again.
    	        getActivity().bindService(new Intent(getActivity(), SyncService.class), (ServiceConnection)getActivity(), Context.BIND_AUTO_CREATE);

			}});

    	// Clear and retry start hidden; calculateEnablement shows them only when every item has
    	// failed.
    	view.findViewById(R.id.clear).setVisibility(View.GONE);
    	view.findViewById(R.id.retry).setVisibility(View.GONE);
    	
    	((ListView)view.findViewById(R.id.list)).setFastScrollEnabled(false);
    	SDKHelper.setFastScrollThumbColor((ListView)view.findViewById(R.id.list), getResources().getColor(R.color.accent));
    	// Still unbound after the wait, the list shows empty; the connection then shows a new
    	// screen.
    	SyncServiceBinder service = getService();
    	UploadingListAdapter adapter = new UploadingListAdapter(this, service == null ? new ArrayList<UploadData>() : service.getUploadData());
    	((ListView)view.findViewById(R.id.list)).setAdapter(adapter);
		int count = adapter.getCount();
		int i;
		// Scrolls to the first item still pending: for the statuses complete, failed, new the
		// selection is row 2.
		for (i=0; i<count; i++) {
			UploadData data = (UploadData)adapter.getItem(i);
			if (data.m_status != UploadData.STATE_COMPLETE && data.m_status != UploadData.STATE_FAILED) {
				((ListView)view.findViewById(R.id.list)).setSelection(i);
				break;
			}
		}
        calculateEnablement(view);
        
        // Registered after the list is built, so a change callback finds the view in place.
        if (service != null)
        	service.setUploadServiceListener(this);
        return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the service stops telling this screen of changes
		SyncServiceBinder service = ((UploaderActivity)getActivity()).m_service;
		if (service != null)
			service.setUploadServiceListener(null);
	}
	
	/**
	 * When every item has failed, cancel is swapped for clear and retry; an empty list shows
	 * the "no uploads" message instead.
	 */
	public void calculateEnablement(View view) {
       	// Example: three failed items show clear and retry and hide cancel. If one of them is
       	// complete, the loop stops at it and cancel is only enabled, with its visibility left as
       	// the clear or retry handler set it.
       	int count = ((ListView)view.findViewById(R.id.list)).getAdapter().getCount();

        if (count > 0) {
        	boolean allerror = true;
        	for (int i=0; i<count; i++) {
        		UploadData data = (UploadData)((ListView)view.findViewById(R.id.list)).getAdapter().getItem(i);
        		if (data.m_status != UploadData.STATE_FAILED) {
        			allerror = false;
        			break;
        		}
        	}
        	((ListView)view.findViewById(R.id.list)).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.nophotos).setVisibility(View.GONE);
	        if (allerror) {
		    	view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
		    	view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		        view.findViewById(R.id.cancel).setVisibility(View.GONE);
	        }
	        else {
	            view.findViewById(R.id.cancel).setEnabled(true);
	        }
        }
        else {
			((ListView)view.findViewById(R.id.list)).setVisibility(View.GONE);
           	((TextView)view.findViewById(R.id.nophotos)).setText(R.string.error_nouploadphotos);
    		view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cancel).setEnabled(false);
        }
	}
	
	@Override
	public void uploadsChanged() {
    	// May be called off the UI thread, so view updates are posted, while the fragment is
    	// attached.
    	if (getActivity() == null)
    		return;
    	getActivity().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
		        ((ListView)getView().findViewById(R.id.list)).setAdapter(new UploadingListAdapter(UploadingActivity.this, getService().getUploadData()));
		        calculateEnablement(getView());
    		}});
	}
	public void cancel(UploadData data) {
		// Forwards a per-item cancel to the service; getService may first wait for the binding.
		getService().cancel(data);
	}
	public void setStatusListener(UploadData data, UploadListener listener) {
		// Attaches a status listener for one item on the service side.
		getService().setListener(data, listener);
	}
}
