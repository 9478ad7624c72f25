/*
 * Supplies five rows for a rating filter list. Row 0 is a text row showing the clear-filter
 * string, and rows 1 to 4 show read-only four-star bars with a falling star count. Each call
 * inflates a new ratingbar layout and ignores the recycled view passed in.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.shutterfolio.R;

public class RatingListAdapter extends BaseAdapter
{
    private Context m_parent = null;

    public RatingListAdapter(Context parent)
    {
    	m_parent = parent;
    }

    @Override
    public int getCount()
    {
    	return 5;
    }

    @Override
    public Object getItem(int position)
    {
        // Each item is just its own position, boxed.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
    	View result = null;
    	// The stars shown are 5 - position, so row 1 shows 4 stars and row 4 shows 1. The row's id
    	// is set to its position, and the layout's text is hidden.
    	if (position > 0)
    	{
    		LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		result = vi.inflate(R.layout.ratingbar, null);
            RatingBar rating = (RatingBar) result.findViewById(R.id.ratingbar);
            result.findViewById(R.id.text).setVisibility(View.GONE);
            rating.setNumStars(4);
            rating.setIsIndicator(true);
            rating.setRating(5 - position);
    		result.setId(position);
    	}
    	else
    	{
    		LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		result = vi.inflate(R.layout.ratingbar, null);
            RatingBar rating = (RatingBar) result.findViewById(R.id.ratingbar);
            // Row 0 hides the bar and shows only the clear-filter text.
            rating.setVisibility(View.GONE);
            ((TextView)result.findViewById(R.id.text)).setText(R.string.menu_clearfilter);
    	}
        return result;
    }
}
