/*
 * Feeds a list or grid of SmugMug albums in one of three modes: browsing, selecting albums for
 * sync with check boxes, or choosing an album, where text is gray and a category path is shown. A
 * case-insensitive title filter narrows m_albums out of m_originalAlbums. Each cover comes from
 * SmugMug's album cache or, on a miss, from a GetAlbumImageAsyncTask that is tracked per view, so
 * a reused view cancels its stale load. Selections are held as positions and persisted per user as
 * a comma list of the album ids left unselected. loadDeselections reads them back by selecting
 * everything and then removing the saved ids.
 */
package com.bravazo.shutterfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.SelectAlbumActivity;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugCategory;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.GetAlbumImageAsyncTask;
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

public class AlbumListAdapter extends BaseAdapter
    {	
    	private Activity  				m_parent = null;
    	private SmugMug 				m_smugMug = null;
     	/**
     	 * The albums now shown. This is the same array as m_originalAlbums unless a filter is
     	 * active.
     	 */
     	private SmugAlbum[] 			m_albums = null;
    	private SmugAlbum[]				m_originalAlbums = null;
    	private SimpleDateFormat 		m_dateParser = null;
        private DateFormat 				m_formatter = null;
        private boolean					m_select = false;
        /**
         * Used as a set: keys are positions in m_albums of selected albums, and every value is
         * null.
         */
        private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
        private boolean 				m_chooser = false;
        /**
         * The active filter, lowercased, or empty when there is none.
         */
        private String 					m_filter = "";
    	private int						m_textColor = Color.WHITE;
    	/**
    	 * Keyed by a row view's hashCode. Holds the image load last started for that view so it
    	 * can be cancelled when the view is reused.
    	 */
    	private HashMap<Integer, SoftReference<ICancelTask>>	m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    	
    	
    	public AlbumListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums, boolean select, boolean chooser)
        	{
            	m_parent = parent;
            	m_smugMug = smugMug;
            	m_albums = albums;
            	m_originalAlbums = albums;
            	m_chooser = chooser;
            	if (m_chooser)
            		m_textColor = Color.GRAY;
            	// Expects UTC timestamps with a literal T separator and a trailing Z. The parsed
            	// time is then shown in the device's medium-date, short-time format.
            	m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            	m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                m_formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                m_select = select;
                if (m_select)
                	{
                		// Select mode starts with every album selected.
                		for (int i = 0; i < m_albums.length; i++)
                			{
                				m_selections.put(i, null);
                			}
                	}
                // Browse mode applies any text already present in the search field.
                if (!select && !chooser)
                	{
            		    EditText text = (EditText)parent.findViewById(R.id.searchField);
            		    if (text != null)
                		    filter(text.getText().toString());
                	}
                
            }

    	public AlbumListAdapter(Activity parent, SmugMug smugMug, SmugAlbum[] albums)
    		{
    			this(parent, smugMug, albums, false, false);
    		}
    	
    	public SmugAlbum[] getAlbums()
    		{
    			return m_albums;
    		}
    	public void setAlbums(SmugAlbum[] albums)
    		{
    			m_originalAlbums = albums;
    			m_albums = albums;
    			String filter = m_filter;
    			// Cleared so filter() does not see the same text as unchanged and return early.
    			// Without this, the new array would stay unfiltered.
    			m_filter = "";
    			filter(filter);
    		}
    	
    	public void filter(String filter)
    	{
			String s = filter.toLowerCase();
			// A filter equal to the current one changes nothing and triggers no refresh.
			if (!s.equals(m_filter))
				{
					// Whitespace-only input counts as no filter and restores the full list.
					if (s.trim().equals(""))
						{
							m_filter = "";
							m_albums = m_originalAlbums;
						}
					else
						{
							m_filter = s;
			    			List<SmugAlbum> filtered = new ArrayList<SmugAlbum>();
							// Substring match on the lowercased title, so "beach" keeps "Summer
							// Beach Trip" and drops "Mountains". Albums with no title are dropped
							// whenever a filter is active.
							for (SmugAlbum album : m_originalAlbums)
								{
									String title = (String) album.get("Title");
									if (title != null && title.toLowerCase().contains(s))
										filtered.add(album);
								}
					    	m_albums = new SmugAlbum[filtered.size()];
					    	filtered.toArray(m_albums);
						}
					this.notifyDataSetChanged();
				}
    	}
    	
        public int getCount()
            {
                return m_albums.length;
            }

        public Object getItem(int item)
            {
                return m_albums[item];
            }

        public long getItemId(int item)
            {
               return m_albums[item].hashCode();
            }
        
        public View getThumbnailView(int position, View view, ViewGroup parent)
        	{
				if (view != null)
					{
						// The view is being reused for another position, so any load still running
						// for it is cancelled.
						SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(view.hashCode());
						if (priorReference != null)
							{
								ICancelTask priorTask = priorReference.get();
								if (priorTask != null)
									priorTask.cancel(false);
							}
					}
	            SmugAlbum album = m_albums[position];
	            
	            // A reused view from the list layout has no caption, so a thumbnail layout is
	            // inflated instead.
	            if (view == null || view.findViewById(R.id.caption) == null)
	            	{
			            LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            view = vi.inflate(R.layout.albumthumbnail, null);
	            	}
	
            	view.setId(position);
            	
			    ImageView image = (ImageView)view.findViewById(R.id.albumimage);
			    // Assumes the parent is a SelectAlbumActivity, which supplies the column width.
			    int size = ((SelectAlbumActivity)m_parent).getColumnWidth();
			    // The image keeps a 4:3 ratio: a width of 200 gives a height of 150.
			    image.setLayoutParams(new FrameLayout.LayoutParams(size, (int)(0.75 * size)));
			    
			    image.setImageBitmap(null);
	            
	            TextView text = (TextView)view.findViewById(R.id.caption);
	            text.setTextColor(m_textColor);
				text.setText((String)m_albums[position].get("Title"));
				boolean set = false;
				try
					{
					    String filename = (String) album.get("RANDOM");
					    // The "BLANK" marker shows the stock gallery icon and starts no load.
					    if (filename != null && filename.equals("BLANK"))
					    	{
					    		set = true;
					    		image.setImageResource(R.drawable.ic_menu_gallery);
					    	}
					    else if (filename != null)
						    {
							    Bitmap bm = m_smugMug.checkAlbumCache(filename);
							    if (bm != null)
							    	{
							    		set = true;
								        image.setImageBitmap(bm);
							    	}
						    }
					}
					catch (Throwable e)
						{
							e.printStackTrace();
						}
			    if (!set)
			    	{
			    		ICancelTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, album);
						// The task is registered before it runs. If put replaced an entry for this
						// view, that older task is cancelled.
						SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
						if (priorReference != null)
							{
								ICancelTask priorTask = priorReference.get();
								if (priorTask != null)
									priorTask.cancel(false);
							}
						task.execute();
			    	}

			    return view;
        	}

        public View getView(int position, View view, ViewGroup parent)
            {
                View retView = view;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
                // The thumbnail grid is used only in browse mode and only when the albumThumbnails
                // preference is on.
                if (prefs.getBoolean("albumThumbnails", false) && !m_select && !m_chooser)
                	{
                		retView = getThumbnailView(position, view, parent);
                	}
                else
	                {
	                	System.currentTimeMillis();
						if (view != null)
							{
								SoftReference<ICancelTask> priorReference = m_viewTaskMap.remove(view.hashCode());
								if (priorReference != null)
									{
										ICancelTask priorTask = priorReference.get();
										if (priorTask != null)
											priorTask.cancel(false);
									}
							}
			            SmugAlbum album = m_albums[position];
			            
			            // The inverse of the thumbnail check: a reused view that has a caption
			            // came from the thumbnail layout, so a list row is inflated.
			            if (view == null || view.findViewById(R.id.caption) != null)
			            	{
					            LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					            view = vi.inflate(R.layout.album, null);
			            	}
		
	            		view.setId(position);
					    ImageView image = (ImageView)view.findViewById(R.id.albumimage);
					    image.setImageBitmap(null);
					    CheckBox checked = (CheckBox)view.findViewById(R.id.check);
					    if (!m_select)
					    	checked.setVisibility(View.GONE);
					    else
					    	{
					    		// The box mirrors m_selections. It is neither clickable nor
					    		// focusable, so taps land on the row rather than the box.
					    		checked.setChecked(m_selections.containsKey(position));
					    		checked.setClickable(false);
					    		checked.setFocusable(false);
					    	}
					    
					    WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
					    DisplayMetrics dm = new DisplayMetrics();
					    wm.getDefaultDisplay().getMetrics(dm);
					    // Size depends on the screen in pixels. 480x800 gives 140; 720x1280 gives
					    // 150, or 180 with extra-large thumbnails; 1080x1920 gives 180, or 220.
					    if (dm.widthPixels < 1760 && dm.heightPixels < 1760)
					    	{
							    if (dm.widthPixels < 1180 && dm.heightPixels < 1180)
							    	{
									    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(140, 140);
									    p.leftMargin = 10;
									    p.rightMargin = 10;
									    image.setLayoutParams(p);
							    	}
							    else
							    	{
										LinearLayout.LayoutParams p;
										if (prefs.getBoolean("supportsExtraLargeThumbnails", false))
										    p = new LinearLayout.LayoutParams(180, 180);
										else
										    p = new LinearLayout.LayoutParams(150, 150);
									    p.leftMargin = 15;
									    p.rightMargin = 15;
									    image.setLayoutParams(p);
							    	}
					    	}
					    else
					    	{
								LinearLayout.LayoutParams p;
								if (prefs.getBoolean("supportsExtraLargeThumbnails", false))
								    p = new LinearLayout.LayoutParams(220, 220);
								else
								    p = new LinearLayout.LayoutParams(180, 180);
							    p.leftMargin = 15;
							    p.rightMargin = 15;
							    image.setLayoutParams(p);
					    	}

			            boolean set = false;
			            String albumId = (String) album.get("id");
					    try
							{
							    String filename = (String) album.get("RANDOM");
							    if (filename != null)
								    {
								    	Bitmap bm = m_smugMug.checkAlbumCache(filename);
								    	if (bm != null)
								    		{
								    			set = true;
										        // Rounded corners are applied unless the
										        // roundedCorners preference is turned off.
										        image.setImageBitmap(SmugMug.getRoundedCornerBitmap(m_parent, bm, prefs.getBoolean("roundedCorners", true)));
								    		}
								    }
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
							catch (Throwable t)
								{
									SmugMug.log("", t);
								}
					    if (!set)
					    	{
						    	ICancelTask task = new GetAlbumImageAsyncTask(m_parent, m_smugMug, image, album, prefs.getBoolean("roundedCorners", true));
								SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
								if (priorReference != null)
									{
										ICancelTask priorTask = priorReference.get();
										if (priorTask != null)
											priorTask.cancel(false);
									}
						    	task.execute();
					    	}
					    else if ("POSTS".equals(albumId) && album.get("contact") != null)
					    	{
					    		image.setImageResource(R.drawable.ic_menu_gallery);
					    	}

					    TextView category = (TextView)view.findViewById(R.id.category);
					    if (m_chooser)
					    	{
					    		category.setTextSize(10.5f);
					    		category.setTextColor(Color.GRAY);
					    		// In chooser mode this shows "Category > SubCategory", for example
					    		// "Travel > Europe", or just the category. The line is hidden when
					    		// there is no category.
					    		SmugCategory c = (SmugCategory) album.get("Category");
					    		if (c != null)
					    			{
							    		String text = c.getName();
							    		SmugCategory s = (SmugCategory) album.get("SubCategory");
							    		if (s != null)
							    			{
							    				text += " > ";
							    				text += s.getName();
							    			}
							    		category.setText(text);
							    		category.setVisibility(View.VISIBLE);
					    			}
					    		else
					    			category.setVisibility(View.GONE);
					    	}
					    else
					    	category.setVisibility(View.GONE);

					    TextView text = (TextView)view.findViewById(R.id.albumtext);
					    text.setTextColor(m_textColor);
					    text.setTextSize(16.5f);
						text.setText((String)m_albums[position].get("Title"));
						
				        // The photo count is cached under "a_" plus the album id. The default -1
				        // means no count is stored, and the line is hidden; getInt never yields
				        // null here.
				        Integer imageCount = prefs.getInt("a_"+albumId, -1);
				        String lastModified = (String) album.get("LastUpdated");
				        
					    TextView subtext = (TextView)view.findViewById(R.id.albumsubtext);
					    subtext.setTextColor(Color.GRAY);
					    subtext.setTextSize(13.0f);
					    if (imageCount == null || imageCount == -1)
					    	{
					    		subtext.setVisibility(View.GONE);
					    	}
					    else
					    	{
					    		subtext.setVisibility(View.VISIBLE);
					    		// One photo uses the singular string. Any other count replaces "#"
					    		// in the plural string, so 12 puts "12" where "#" was.
					    		if (imageCount == 1)
					    			subtext.setText(R.string.photocount);
					    		else
					    			{
								    	subtext.setVisibility(View.VISIBLE);
										String photo = m_parent.getResources().getString(R.string.photoscount);
										photo = photo.replace("#", ""+imageCount);
										subtext.setText(photo);
					    			}
					    	}
					    subtext = (TextView)view.findViewById(R.id.albumsubtext2);
					    subtext.setTextColor(Color.GRAY);
					    subtext.setTextSize(13.0f);
					    if (lastModified == null)
					    	{
								subtext.setText("");
								subtext.setVisibility(View.GONE);
							}
						else
							{
						    	subtext.setVisibility(View.VISIBLE);
								try
									{
										// A timestamp that fails to parse hides the line instead
										// of showing raw text.
										Date time = m_dateParser.parse(lastModified);
										subtext.setText(m_formatter.format(time));
				
									}
								catch (Throwable e)
									{
						            	e.printStackTrace();
						            	subtext.setVisibility(View.GONE);
									}
							}
			            retView = view;
	                }
	            return retView;
            }

        /**
         * loadDeselections passes false. Saving here would write an empty list, because everything
         * is selected, and erase the stored deselections before they are read.
         */
        public void selectAll(boolean save)
	        {
	    		for (int i = 0; i < m_albums.length; i++)
	    			{
	    				m_selections.put(i, null);
	    			}
	    		if (save)
	    			saveDeselections();
	    	}
       public void deselectAll()
    		{
    			// Clearing and then saving stores every album id as deselected.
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
    	// start by selecting them all
    			selectAll(false);
    			
    	// then, deselect
    			load(m_parent, m_selections, m_albums);
    		}
    	/**
    	 * Static, so callers without an adapter can apply the saved deselections to their own map.
    	 * Positions are indexes into the given albums array.
    	 */
    	public static void load(Context context, HashMap<Integer, Integer> selections, SmugAlbum[] albums)
    		{
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			String user = prefs.getString("currentUser", null);

    			// The Default account uses an empty suffix, so its key is plain "syncAlbums".
    			if (user == null)
    			    user = "";

    			String deselection = prefs.getString("syncAlbums"+user, "");
    			
    			if (deselection != null && deselection.length() > 0)
    				{
    					HashMap<String,Integer> albumMap = new HashMap<String, Integer>();
    					
    					int count = 0;
    					// Maps each album id to its index so saved ids can be turned into
    					// positions.
    					for (SmugAlbum album : albums)
    						{
    							albumMap.put((String)album.get("id"), count++);
    						}
    					
    					// A single saved id has no comma. An id not in the list maps to null, and
    					// removing a null key leaves the map unchanged.
    					if (deselection.indexOf(',') == -1)
    						{
    							Integer position = albumMap.get(deselection);
    							selections.remove(position);
    						}
    					else
    						{
	    		    			StringTokenizer tokenizer = new StringTokenizer(deselection, ",");
    		    				
	    		    			while (tokenizer.hasMoreTokens())
	    		    				{
	    		    					String id = tokenizer.nextToken();
	    		    					Integer position = albumMap.get(id);
	    		    					// Ids no longer present are skipped. With albums [34, 56,
	    		    					// 12] and saved "12,34", positions 2 and 0 are deselected.
	    		    					if (position != null)
	    		    						selections.remove(position);
	    		    				}
    						}
    				}
    		}
    	public void saveDeselections()
    		{
    			String albums = "";
    			// Collects, in m_albums order, the ids of albums not selected. With ids a, b, c
    			// and only position 1 unselected, the result is "b"; when all are selected it is
    			// "".
    			for (int i = 0; i < m_albums.length; i++)
    				{
    					if (!m_selections.containsKey(i))
    						{
    							String id = (String)m_albums[i].get("id");
    							if (albums.length() == 0)
    								albums = id;
    							else
    								albums = albums+","+id;
    						}
    				}
    			
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
    			String user = prefs.getString("currentUser", null);

    			if (user == null)
    			    user = "";

       			SharedPreferences.Editor editor = prefs.edit();
    		    // Stored per account under "syncAlbums" plus the user name, the same key load()
    		    // reads.
    		    editor.putString("syncAlbums"+user, albums);
    		    SDKHelper.commit(editor);
    		}
    }
