/*
 * Lists contacts as rows with a star to select each one, a name, a last-modified date and a buddy
 * icon loaded in the background. The starred contacts are saved as comma-separated ids under
 * "syncContacts" and loaded in the constructor, which then moves the starred contacts to the top
 * and renumbers the selection positions to match. An empty contact list is replaced by one
 * placeholder row that shows a message. As in CommentAdapter, each reused row view cancels the
 * icon task it still holds.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.shutterfolio.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ContactListAdapter extends BaseAdapter 
{
    private Activity 		m_parent = null;
    private SmugMug			m_smugMug = null;
    private SmugAlbum[]		m_contacts = null;
    private SimpleDateFormat 	m_dateParser = null;
    private DateFormat 			m_formatter = null;
    /**
     * Keys are positions in m_contacts and the values are always null; a key being present means
     * the contact is starred.
     */
    private HashMap<Integer,Integer> m_selections = new HashMap<Integer,Integer>();
	private HashMap<Integer, SoftReference<ICancelTask>> 		m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    
    public ContactListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] contacts)
    {
        m_parent = parent;
        m_smugMug = smugMug;
        m_contacts = contacts;
        
        // This must run before the reordering below, because the saved ids are matched to
        // positions in the array as it was given.
        loadSelections();

        // Parses timestamps such as 2020-01-02T03:04:05Z as UTC.
        m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        // Shows a medium-style date with a short time.
        m_formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        List<SmugAlbum> selected = new ArrayList<SmugAlbum>();
        List<SmugAlbum> notselected = new ArrayList<SmugAlbum>();
        for (int i = 0; i < contacts.length; ++i)
        {
        	if (m_selections.containsKey(i))
        		selected.add(contacts[i]);
        	else
        		notselected.add(contacts[i]);
        }
        
        // The selection is renumbered for the new order: contacts [a, b, c] with "c" saved become
        // [c, a, b] with selection {0}.
        m_selections.clear();
        for (int i=0; i<selected.size(); ++i)
        	m_selections.put(i, null);
        
        selected.addAll(notselected);
        // The array that was passed in is reused, since the combined list has the same length.
        m_contacts = selected.toArray(m_contacts);
        
        // A placeholder album tagged "only" stands in for the empty list so that the message row
        // can be shown.
        if (m_contacts.length == 0)
        {
	        m_contacts = new SmugAlbum[1];
	        m_contacts[0] = new SmugAlbum();
	        m_contacts[0].put("only", true);
        }
    }
    
    public void setAlbums(SmugAlbum[] albums)
    {
        // Replaces the contacts without reordering them, reloading the selection or adding a
        // placeholder.
        m_contacts = albums;
    }
    
    @Override
    public int getCount() 
    {
        return m_contacts.length;
    }

    @Override
    public Object getItem(int item) 
    {
        return m_contacts[item];
    }

    @Override
    public long getItemId(int item) 
    {
        return m_contacts[item].hashCode();
    }
    
	@Override
    public View getView(final int position, View v, final ViewGroup parent) 
	{
		if (v != null)
		{
      		// clear any existing async for this view
    		SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(v.hashCode());
    		if (priorReference != null)
    		{
    			ICancelTask priorTask = priorReference.get();
	    		if (priorTask != null)
	    			priorTask.cancel(false);
    		}
		}

		SmugAlbum album = m_contacts[position];

		if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.contact, null);
        }

		v.setId(position);
		
		ImageView si = (ImageView)v.findViewById(R.id.selectionimage);
		if (m_selections.containsKey(position))
			si.setImageResource(R.drawable.star_on);
		else
			si.setImageResource(R.drawable.star_off);
		// A tap changes the selection, saves it at once and redraws only this star.
		si.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
  				toggleSelection(position);
			    if (m_selections.containsKey(position))
					((ImageView)v).setImageResource(R.drawable.star_on);
				else
					((ImageView)v).setImageResource(R.drawable.star_off);
			}
        });
		
        ImageView image = (ImageView)v.findViewById(R.id.contactimage);

        image.setImageBitmap(null);

        // The placeholder row hides the star, icon and date; a real contact shows them again.
        if ((getCount() == 1) && (album.get("only") != null))
        {
	        TextView nameText = (TextView) v.findViewById(R.id.contactname);
	        nameText.setText("You currently do not have any friend's sharing photos with you.");                            
	
	        TextView dateText = (TextView) v.findViewById(R.id.contactsubtext);
	        dateText.setVisibility(View.GONE);            
	
	        View view = v.findViewById(R.id.selectionimage);
	        view.setVisibility(View.GONE);
	
	        view = v.findViewById(R.id.contactimage);
	        view.setVisibility(View.GONE);
        }
        else
        {
	        String s = (String)album.get("id");
	        String userName = (String)album.get("name");
	        si.setVisibility(View.VISIBLE);
	        image.setVisibility(View.VISIBLE);

	        TextView nameText = (TextView) v.findViewById(R.id.contactname);
	        nameText.setTextColor(Color.WHITE);
	        nameText.setText(userName);                            
	
	        TextView dateText = (TextView) v.findViewById(R.id.contactsubtext);
	        String lastModified = (String)album.get("Date");
	        if (lastModified != null)
	        {
	        	try
	    		{
	    	        Date time = m_dateParser.parse(lastModified);
	    	        dateText.setText(m_formatter.format(time));
	    	        dateText.setVisibility(View.VISIBLE);
	    		}
	    		catch (Throwable t)
	    		{
	    			t.printStackTrace();
	    			dateText.setVisibility(View.GONE);
	    		}
	        }
	        else
	        	dateText.setVisibility(View.GONE);
        }
        
		// The icon task runs for every row, the placeholder included, using whatever thumbnail
		// value the album holds.
		ICancelTask task = new GetBuddyIconAsyncTask(m_parent, m_smugMug, image, (String)album.get("thumbnail"), true);
		SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
		if (priorReference != null)
		{
			ICancelTask priorTask = priorReference.get();
    		if (priorTask != null)
    			priorTask.cancel(false);
		}
        if (task != null)
        	task.execute();

        return v;
	}

	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_contacts.length; ++i)
			m_selections.put(i, null);
		// Passing false changes only the in-memory selection.
		if (save)
			saveSelections();
	}
	
	public void deselectAll()
	{
		m_selections.clear();
		saveSelections();
	}
	
	public void toggleSelection(int position) 
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		
		saveSelections();
	}
	
	public void loadSelections()
	{
		load(m_parent, m_selections, m_contacts);
	}
	
	/**
	 * Maps each saved id to its position in the given array and marks that position; ids with no
	 * match are ignored when there are several.
	 */
	public static void load(Context context, HashMap<Integer,Integer> selections, SmugAlbum[] contacts)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the category list, this key is the same for every user.
        String selection = prefs.getString("syncContacts", "");
        if ((selection != null) && (selection.length() > 0))
        {
        	HashMap<String,Integer> albumMap = new HashMap<String,Integer>();
	        int count = 0;
        	for (SmugAlbum album: contacts)
        	{
        		albumMap.put((String)album.get("id"), count);
        		++count;
        	}
        	
        	if (selection.indexOf(',') == -1)
        	{
        		Integer position = albumMap.get(selection);
        		selections.put(position, null);
        	}
        	else
        	{
        		StringTokenizer tokenizer = new StringTokenizer(selection, ",");
        		while (tokenizer.hasMoreTokens())
        		{
        			String id = tokenizer.nextToken();
        			Integer position = albumMap.get(id);
        			if (position != null)
        				selections.put(position, null);
        		}
        	}
        }
	}
	
	public void saveSelections()
	{
		String albums = "";
    	// Joins the ids of the starred contacts in row order, for example "c,a"; saves "" when
    	// none are starred.
    	for (int i = 0; i < m_contacts.length; ++i)
    		if (m_selections.containsKey(i))
    		{
    			String id = (String)m_contacts[i].get("id");
    			if (albums.length() == 0)
    				albums = id + "";
    			else
    				albums += "," + id;
    		}
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("syncContacts", albums);
        SDKHelper.commit(editor);
	}

}
