/*
 * Groups albums into one row per category, or per subcategory when built for subcategories, and
 * shows each row's name, album count, total photo count and a random thumbnail. The constructor or
 * setAlbums fills m_map with the albums for each category id and m_alphaList with one category per
 * id in sorted order, and every other method looks rows up by their index in that list. In select
 * mode m_selections holds the indexes of checked rows. Rows that are not checked are saved as a
 * comma-separated id list in preferences under a key for each user, and loadDeselections reads
 * that list back.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugCategory;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class CategoriesListAdapter extends BaseAdapter 
{
    private Activity 	m_parent = null;
    /**
     * Maps a category id to its albums, in the order the albums were given; every list holds at
     * least one album.
     */
    HashMap<String,List<SmugAlbum>> m_map = new HashMap<String,List<SmugAlbum>>();
    /**
     * One category per distinct id, kept in the first album's category object, then sorted by
     * SmugCategory's natural order; row positions index this list.
     */
    List<SmugCategory> m_alphaList = null;
    private boolean		m_select = false;
    private SmugMug		m_smugMug = null;
    /**
     * Keys are row positions into m_alphaList and the values are always null; a key being present
     * means the row is checked.
     */
    private HashMap<Integer,Integer> m_selections = new HashMap<Integer,Integer>();
    private boolean 	m_subcategories = false;
    
    public CategoriesListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums)
    {
    	this(parent, smugMug, albums, false, false);
    }
    
    public CategoriesListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums, boolean select, boolean subcategories) 
    {
        m_parent = parent;
        m_alphaList = new ArrayList<SmugCategory>();

        m_smugMug = smugMug;
        m_subcategories = subcategories;
        
        // Albums without a category are left out here; setAlbums handles the missing subcategory
        // case differently.
        for (int i = 0; i < albums.length; i++)
        {
        	SmugCategory category = null;
        	if (subcategories)
        		category = (SmugCategory)albums[i].get("SubCategory");
        	else
        		category = (SmugCategory)albums[i].get("Category");
        	
        	if (category != null)
        	{
        		List<SmugAlbum> list = m_map.get(category.getId());
        		// Only the first album of an id adds its category to the row list, so albums A(5),
        		// B(7), C(5) give m_map {5:[A,C], 7:[B]} and rows [5, 7] before sorting.
        		if (list == null)
        		{
        			m_alphaList.add(category);
        			list = new ArrayList<SmugAlbum>();
        		}
        		list.add(albums[i]);
      		   	m_map.put(category.getId(), list);
        	} 
        }

        Collections.sort(m_alphaList);
        m_select = select;
        
        // In select mode every row starts checked.
        if (m_select)
        	for (int i=0; i<m_alphaList.size(); ++i)
        		m_selections.put(i, null);
    }
    
    /**
     * Rebuilds both collections from scratch but leaves m_selections as it is, so its positions
     * now refer to the new sorted rows.
     */
    public void setAlbums(SmugAlbum[] albums)
    {
        m_map = new HashMap<String,List<SmugAlbum>>();
        m_alphaList = new ArrayList<SmugCategory>();
        for (int i = 0; i < albums.length; i++)
        {
        	SmugCategory category = null;
        	if (m_subcategories)
        	{
        		category = (SmugCategory)albums[i].get("SubCategory");
        		// In subcategory mode, albums without a subcategory are gathered under one extra
        		// category with id "991" instead of being dropped.
        		if (category == null)
        			category = new SmugCategory("991", "Albums without subcategory");
        	}
        	else
        		category = (SmugCategory)albums[i].get("Category");

        	if (category != null)
        	{
        		List<SmugAlbum> list = m_map.get(category.getId());
        		if (list == null)
        		{
        			m_alphaList.add(category);
        			list = new ArrayList<SmugAlbum>();
        		}
        		list.add(albums[i]);
      		   	m_map.put(category.getId(), list);
        	}
        }

        Collections.sort(m_alphaList);
    }
    
    @Override
    public int getCount() 
    {
        return m_alphaList.size();
    }

    @Override
    public Object getItem(int item) 
    {
        return m_alphaList.get(item);
    }

    @Override
    public long getItemId(int item) 
    {
        // The row id is the hash of the category object, not its position.
        return m_alphaList.get(item).hashCode();
    }
    
    public SmugAlbum[] getAlbums(int position)
    {
        SmugCategory category = m_alphaList.get(position);
        List<SmugAlbum> albums = m_map.get(category.getId());
        SmugAlbum[] array = new SmugAlbum[albums.size()];
        albums.toArray(array);
        return array;
    }
    
    /**
     * Returns null in subcategory mode, or when none of the row's albums has a subcategory.
     * Otherwise it gives every album that has no subcategory the same "991" category, which
     * changes the album objects themselves, and then returns all of the row's albums.
     */
    public SmugAlbum[] getSubCategoryAlbums(int position)
    {
        SmugAlbum[] sa = null;
        if (!m_subcategories)
        {
            SmugCategory category = m_alphaList.get(position);
	        List<SmugAlbum> albums = m_map.get(category.getId());
	        boolean hasSubcategories = false;
	        for (SmugAlbum album: albums)
	        {
	        	SmugCategory subcategory = (SmugCategory)album.get("SubCategory");
	        	if (subcategory != null)
	        	{
	        		hasSubcategories = true;
	        		break;
	        	}
	        }
	        if (hasSubcategories)
	        {
	            SmugCategory newsub = new SmugCategory("991", "Albums without subcategory");
		        for (SmugAlbum album: albums)
		        {
		        	SmugCategory subcategory = (SmugCategory)album.get("SubCategory");
		        	if (subcategory == null)
		        		album.put("SubCategory", newsub);
		        }
		        sa = new SmugAlbum[albums.size()];
		        albums.toArray(sa);
	        }
        }
        return sa;
    }
    
    public SmugCategory getCategory()
    {
        // Reads the Category of the first album in whichever group the HashMap yields first;
        // returns null outside subcategory mode or when there are no groups.
        if (m_subcategories && (m_map.size() > 0))
        {
        	List<SmugAlbum> albums = m_map.values().iterator().next();
        	if ((albums != null) && (albums.size() > 0))
        	{
        		SmugAlbum album = albums.get(0);
        		return (SmugCategory)album.get("Category");
        	}
        }
        return null;
    }

	@Override
    public View getView(final int position, View v, ViewGroup parent) 
	{
		SmugCategory category = m_alphaList.get(position);
        // Never empty, because a group is only created together with the album that is added to
        // it.
        List<SmugAlbum> albums = m_map.get(category.getId());
        
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.album, null);
        }

		v.setId(position);
		
		CheckBox cb = (CheckBox)v.findViewById(R.id.check);
		if (!m_select)
			cb.setVisibility(View.GONE);
		else
		{
			// The box only shows the checked state; it is neither clickable nor focusable, so row
			// clicks go to the list, which calls toggleSelection.
			cb.setChecked(m_selections.containsKey(position));
			cb.setClickable(false);
			cb.setFocusable(false);
		}
		
        int galleryCount = albums.size();

        ImageView image = (ImageView)v.findViewById(R.id.albumimage);
		// The default icon is set first so that a recycled view does not keep the previous row's
		// bitmap when no thumbnail file can be decoded.
		image.setImageResource(R.drawable.ic_menu_gallery);

		// The thumbnail is chosen from the first album of the group only.
		String albumId = (String)albums.get(0).get("id");
		String filename = m_smugMug.getRandomThumbnailFilename(m_parent, albumId);
		if (filename != null)
		{
	        try
	        {
				Bitmap bm = BitmapFactory.decodeFile(filename);
				if (bm != null)
					image.setImageBitmap(bm);
			}
	        catch (OutOfMemoryError o)
	        {
	        	o.printStackTrace();
	        }
		}
		
        TextView nameText = (TextView) v.findViewById(R.id.albumtext);
        nameText.setTextColor(Color.WHITE);
        nameText.setText(category.getName());                            

        TextView galleriesText = (TextView) v.findViewById(R.id.albumsubtext);
        galleriesText.setTextColor(Color.WHITE);
        galleriesText.setTextSize(12f);
        
        // One gallery uses this fixed text; any other count fills the "#" in the galleriescount
        // string, so 3 becomes that string with "3".
        if (galleryCount == 1)
        	galleriesText.setText(galleryCount + " gallery");
        else
        {
        	String galleries = m_parent.getResources().getString(R.string.galleriescount);
        	galleries = galleries.replace("#", "" + galleryCount);
        	galleriesText.setText(galleries);
        }

        TextView photosText = (TextView) v.findViewById(R.id.albumsubtext2);
        photosText.setTextColor(Color.WHITE);
        photosText.setTextSize(12f);
        
        int imageCount = 0;
        // Albums without ImageCount add nothing, so counts 12, missing and 3 give 15.
        for (SmugAlbum album: albums)
        {
        	if (album.get("ImageCount") != null)
	        	imageCount += (Integer)album.get("ImageCount");
        }

        if (imageCount == 1)
	        photosText.setText(R.string.photocount);
        else
        {
	        String photo = m_parent.getResources().getString(R.string.photoscount);
	        photo = photo.replace("#", "" + imageCount);
	        photosText.setText(photo);
        }

        return v;
	}

	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_alphaList.size(); ++i)
    		m_selections.put(i, null);
		// Passing false changes only the in-memory state, as loadDeselections needs.
		if (save)
			saveDeselections();
	}
	
	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}

	public void toggleSelection(int position) 
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		
		saveDeselections();
	}
	
	public void loadDeselections()
	{
		// Everything is checked first and the saved ids are then unchecked, so a category that was
		// never saved, such as a new one, shows as checked.
		selectAll(false);
		load(m_parent, m_selections, m_alphaList);
	}

	// the preference holds the comma separated ids of the deselected categories
	public static void load(Context context, HashMap<Integer,Integer> selections, List<SmugCategory> alphaList)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("currentUser", null);
        if (user == null)
        	user = "";
        // The key is "syncCategories" followed by the current user, or followed by nothing when no
        // user is set.
        String deselection = prefs.getString("syncCategories" + user, "");
        if ((deselection != null) && (deselection.length() > 0))
        {
        	HashMap<String,Integer> categoryMap = new HashMap<String,Integer>();
	        int count = 0;
        	for (SmugCategory category: alphaList)
        	{
        		categoryMap.put(category.getId(), count);
        		++count;
        	}
        	
        	if (deselection.indexOf(',') == -1)
        	{
        		// An unknown single id gives a null position, and removing a null key changes
        		// nothing.
        		Integer position = categoryMap.get(deselection);
        		selections.remove(position);
        	}
        	else
        	{
        		StringTokenizer tokenizer = new StringTokenizer(deselection, ",");
        		while (tokenizer.hasMoreTokens())
        		{
        			String id = tokenizer.nextToken();
        			Integer position = categoryMap.get(id);
        			if (position != null)
        				selections.remove(position);
        		}
        	}
        }
	}

	public void saveDeselections()
	{
		String categories = "";
    	// Collects the ids of unchecked rows in sorted order: rows [a, b, c] with only row 1
    	// checked save "a,c", and all rows checked save "".
    	for (int i = 0; i < m_alphaList.size(); ++i)
    		if (m_selections.containsKey(i) == false)
    		{
    			String id = m_alphaList.get(i).getId();
    			if (categories.length() == 0)
    				categories = id;
    			else
    				categories += "," + id;
    		}
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String user = prefs.getString("currentUser", null);
        if (user == null)
        	user = "";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("syncCategories" + user, categories);
        SDKHelper.commit(editor);
	}
}
