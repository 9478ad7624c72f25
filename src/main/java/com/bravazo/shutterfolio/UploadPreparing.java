/*
 * Builds the screen that lists the photos handed to the host activity's intent under EXTRA_STREAM,
 * either one Parcelable or an ArrayList, sorted oldest first by file modification time when the
 * sort succeeds. Tapping a row, or the edit button for all rows, opens UploadDataActivity with
 * request code 2. onActivityResult then writes the returned UploadData back into the adapter's
 * map, keyed by Uri. The upload button hands the adapter's prepared list to SyncService and asks
 * the host, which must be an UploaderActivity, to show the uploading fragment. m_smugMug is set in
 * onCreateView from the intent's account extra, so both edit handlers depend on that method having
 * run.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bravazo.shutterfolio.adapters.UploadPreparingListAdapter;
import com.bravazo.shutterfolio.data.UploadData;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.operations.SmugUploadOperations;
import com.bravazo.shutterfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UploadPreparing extends Fragment implements AdapterView.OnItemClickListener 
{
    /**
     * Set in onCreateView from the intent's "account" extra; its account is passed on to every
     * UploadDataActivity launch.
     */
    private SmugMug m_smugMug = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    this.setHasOptionsMenu(true);
	}
  
    /**
     * Only valid after onCreateView has returned, since getView() is null before then.
     */
    public ListView getListView() 
    {
    	return (ListView)getView().findViewById(R.id.list);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
    	View view = inflater.inflate(R.layout.uploadprepare, container, false);
        view.findViewById(R.id.multiplelayout).setVisibility(View.GONE);
    	
    	if (getActivity().getIntent() == null) {
    		getActivity().finish();
    	}
    	else {
    		// Putting any extra makes getExtras() return a bundle, so the EXTRA_STREAM lookup
    		// below has one to read even when the intent came without extras.
    		if (getActivity().getIntent().getExtras() == null)
    			getActivity().getIntent().putExtra("myextra", true);
    		
            Account account = (Account)getActivity().getIntent().getSerializableExtra("account");
            m_smugMug = SmugMug.getInstance(getActivity(), account);


    		
        	List<Parcelable> urls = new ArrayList<Parcelable>();
        	
        	// A missing stream, or one of any other type, leaves urls empty, which later shows the
        	// no-photos message and disables both buttons.
        	Object url = getActivity().getIntent().getExtras().get(Intent.EXTRA_STREAM);
        	
        	if (url instanceof Parcelable) {
        		urls.add((Parcelable)url);
        	}
        	else if (url instanceof ArrayList<?>)
        		urls = (ArrayList<Parcelable>)url;
        	
        	try {
        		// Oldest first: files modified at 1000 and 2000 ms compare as 1000 versus 2000,
        		// which gives a negative result, so the 1000 file comes first. Each element is
        		// cast to Uri, so the list must hold Uri values.
        		Collections.sort(urls, new Comparator<Parcelable>() {

					@Override
					public int compare(Parcelable lhs, Parcelable rhs) {
						File lhf = new File(SmugUploadOperations.getRealPathFromURI(getActivity(), (Uri)lhs));
						File rhf = new File(SmugUploadOperations.getRealPathFromURI(getActivity(), (Uri)rhs));
						
						return new Long(lhf.lastModified()).compareTo(new Long(rhf.lastModified()));
					}});
        	}
        	catch (Throwable t) {
        		// A failed sort, for example a cast or path lookup throwing, is only logged, and
        		// the screen is still built from the list as it then stands.
        		SmugMug.log("", t);
        	}
        	
        	ImageButton menu = (ImageButton)view.findViewById(R.id.menubutton);
        	ImageButton multiplemenu = (ImageButton)view.findViewById(R.id.multiplemenubutton);
        	multiplemenu.setVisibility(View.GONE);
        	menu.setVisibility(View.GONE);
        	
        	
        	view.findViewById(R.id.selectlayout).setVisibility(View.GONE);
        	((Button)view.findViewById(R.id.editStart)).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// launch upload information activity for all
            		if (getListView() != null) {
            			// selectAll marks every row before getSelectedData is called, so the edit
            			// screen receives the data for all rows at once.
            			UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
            			adapter.selectAll();
            			
                		Intent intent = new Intent();
            	        intent.setClass(getActivity(), UploadDataActivity.class);
            	        intent.putExtra("account", m_smugMug.getAccount());
        	        	ArrayList<UploadData> list = adapter.getSelectedData();
            	        intent.putExtra("UploadData", list);

            	        // Request code 2 routes the edited data back through onActivityResult.
            	        startActivityForResult(intent, 2);
            		}
    			}
            });
        	((Button)view.findViewById(R.id.upload)).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				UploadPreparingListAdapter adapter = ((UploadPreparingListAdapter)getListView().getAdapter());
            		if (adapter == null) {
            			SmugMug.log("UploadPreparingListAdapter is null!!");
            		}
            		else {
                		Intent intent = new Intent();
            	        intent.setClass(getActivity(), SyncService.class);
            	        // The service gets the adapter's list of UploadData as the extra, so
            	        // per-item edits made earlier go with the upload.
            	        ArrayList<UploadData> uploads = adapter.prepareUploadData();
            	        intent.putExtra("UploadData", uploads);
            	        // The service is started here, not bound; the cast below throws unless
            	        // this fragment sits in an UploaderActivity.
            	        getActivity().startService(intent);
            	        ((UploaderActivity)getActivity()).showUploadingFragment();
            		}
    			}
            });
            ListView listView = (ListView)view.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
    		listView.setFastScrollEnabled(false);
    		SDKHelper.setFastScrollThumbColor(listView, getResources().getColor(R.color.accent));
            // The adapter is built from the sorted urls; its UploadData map is what row clicks and
            // activity results read and update.
            listView.setAdapter(new UploadPreparingListAdapter(getActivity(), m_smugMug, urls));
            if (urls.size() == 0) {
    			listView.setVisibility(View.GONE);
            	view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
                view.findViewById(R.id.upload).setEnabled(false);
                view.findViewById(R.id.editStart).setEnabled(false);
            }
            else {
    			listView.setVisibility(View.VISIBLE);
            	view.findViewById(R.id.nophotos).setVisibility(View.GONE);
                view.findViewById(R.id.upload).setEnabled(true);
                view.findViewById(R.id.editStart).setEnabled(true);
            }
    	}
        return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
		Intent intent = new Intent();
        intent.setClass(getActivity(), UploadDataActivity.class);
        intent.putExtra("account", m_smugMug.getAccount());
    	ArrayList<UploadData> list = new ArrayList<UploadData>();
    	// The row's item is the key into the adapter's UploadData map, so exactly one entry is
    	// sent, as a single-element list.
    	list.add(adapter.getUploadData().get(adapter.getItem(position)));
        intent.putExtra("UploadData", list);

        startActivityForResult(intent, 2);
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		if (requestCode == 1) {
    		if (resultCode == Activity.RESULT_OK) {
				UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
				// A returned Uri is added to the adapter; afterwards the empty and non-empty views
				// are toggled as in onCreateView, but only the upload button is changed.
				Object url = data.getData();
	        	if (url instanceof Parcelable) {
	        		adapter.addUrl((Parcelable)url);
	        	}
	        	else if (url instanceof ArrayList<?>)
	        		adapter.addUrl((ArrayList<Parcelable>)url);
	
	        	adapter.notifyDataSetChanged();

	            if (adapter.getCount() == 0) {
	    			getListView().setVisibility(View.GONE);
	                getView().findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
	                getView().findViewById(R.id.upload).setEnabled(false);
	            }
	            else {
	    			getListView().setVisibility(View.VISIBLE);
	                getView().findViewById(R.id.nophotos).setVisibility(View.GONE);
	                getView().findViewById(R.id.upload).setEnabled(true);
	            }
	        }
		}
		else if (requestCode == 2) {
    		if (resultCode == Activity.RESULT_OK) {
				UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
	        	// Each returned item is stored under Uri.parse of its m_url, so an item whose url
	        	// matches an existing key replaces that entry, and any other url adds a new one.
	        	ArrayList<UploadData> list  = (ArrayList<UploadData>)data.getSerializableExtra("UploadData");
	        	for (UploadData li : list) {
	        		adapter.getUploadData().put(Uri.parse(li.m_url), li);
	        	}
	        	adapter.notifyDataSetChanged();
	        	
	        	// The selection bars are hidden again after the edits are merged.
	        	getView().findViewById(R.id.multiplelayout).setVisibility(View.GONE);
	        	getView().findViewById(R.id.selectlayout).setVisibility(View.GONE);
    		}
    		
		}
    }
}
