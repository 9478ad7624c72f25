/*
 * Displays one SmugStatistics object passed in the intent's "stats" extra. It shows the byte and
 * hit totals and the per-size counts from small up to original, each in its own TextView of the
 * stats layout. The date line shows the current month and year, not a date taken from the
 * statistics.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bravazo.shutterfolio.data.SmugStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsActivity extends Activity {

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		SmugStatistics stats = (SmugStatistics)getIntent().getSerializableExtra("stats");
		
		TextView date = (TextView)findViewById(R.id.date);
		TextView bytes = (TextView)findViewById(R.id.bytes);
		TextView hits = (TextView)findViewById(R.id.hits);
		TextView small = (TextView)findViewById(R.id.small);
		TextView medium = (TextView)findViewById(R.id.medium);
		TextView large = (TextView)findViewById(R.id.large);
		TextView xlarge = (TextView)findViewById(R.id.xlarge);
		TextView x2large = (TextView)findViewById(R.id.x2large);
		TextView x3large = (TextView)findViewById(R.id.x3large);
		TextView original = (TextView)findViewById(R.id.original);
		
		Date dt = new Date();
		// The pattern gives a two-digit month, a hyphen and a four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");
		date.setText(sdf.format(dt));
		// Prefixing "" turns each field into a string, so a number is shown as text instead of
		// being taken by setText as a string resource id.
		bytes.setText(""+stats.m_bytes);
		hits.setText(""+stats.m_hits);
		small.setText(""+stats.m_small);
		medium.setText(""+stats.m_medium);
		large.setText(""+stats.m_large);
		xlarge.setText(""+stats.m_XLarge);
		x2large.setText(""+stats.m_X2Large);
		x3large.setText(""+stats.m_X3Large);
		original.setText(""+stats.m_original);
	}
}
