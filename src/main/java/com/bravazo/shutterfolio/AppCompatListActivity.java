package com.bravazo.shutterfolio;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListActivity on AppCompat: the subclass's layout holds a ListView with the id
 * android.R.id.list.
 */
public class AppCompatListActivity extends AppCompatActivity
{
	public ListView getListView() {
		return (ListView)findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}
}
