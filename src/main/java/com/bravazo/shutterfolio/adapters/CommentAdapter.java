/*
 * Shows an array of comments, one row each, with the user, a reformatted date, HTML text with
 * clickable links and an optional buddy icon loaded in the background. Icon loads are tracked by
 * the hash of each row view: when a view is reused, the task it still holds is cancelled so that a
 * late icon cannot land in the wrong row.
 */
package com.bravazo.shutterfolio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.CommentsActivity;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.data.SmugComment;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.shutterfolio.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter
{
    private CommentsActivity 	m_parent = null;
    /**
     * Every element must be a SmugComment, because getView casts each one.
     */
    private Object[]			m_comments = null;
    private SmugMug 			m_picasa = null;
    private DateFormat 			m_formatter = null;
    private SimpleDateFormat 	m_dateParser = null;
	/**
	 * Maps a view's hashCode to its running icon task; the soft reference lets a finished task be
	 * collected without removing it here.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> 		m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
    
    public CommentAdapter(CommentsActivity parent, SmugMug picasa, Object[] comments) 
    {
        m_parent = parent;
        m_comments = comments;
        m_picasa = picasa;
        m_dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formats dates in the short style of the default locale.
        m_formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT); 
    }
    
    @Override
    public int getCount() 
    {
        return m_comments.length;
    }

    @Override
    public Object getItem(int position) 
    {
        return m_comments[position];
    }

    @Override
    public long getItemId(int position) 
    {
        return m_comments[position].hashCode();
    }

	@Override
    public View getView(int position, View v, ViewGroup parent) 
	{
		SmugComment comment = (SmugComment)m_comments[position];

		if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.comment, null);
        }
        else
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

		v.setId(position);
 		
 		TextView userText = (TextView) v.findViewById(R.id.user);
 		userText.setTextColor(Color.WHITE);
 		
 		TextView dateText = (TextView) v.findViewById(R.id.date);
 		dateText.setTextColor(Color.WHITE);

        TextView text = (TextView) v.findViewById(R.id.comment);
        userText.setText(comment.m_user);
        if (comment.m_date != null)
        {
        	try
    		{
    	        // Dates arrive as "yyyy-MM-dd HH:mm:ss" in the default time zone; one that does
    	        // not parse is shown as it came.
    	        Date time = m_dateParser.parse(comment.m_date);
    	        dateText.setText(m_formatter.format(time));
    		}
    		catch (Throwable t)
    		{
    			t.printStackTrace();
    			dateText.setText(comment.m_date);
    		}
        	dateText.setVisibility(View.VISIBLE);
        }
        else
        	dateText.setVisibility(View.GONE);

        String c = comment.m_text;
        if (c != null)
        {
	        // Html.fromHtml treats raw newlines as spaces, so they become <br/> to keep line
	        // breaks.
	        c = c.replaceAll("\n", "<br/>");
	        Spanned t = Html.fromHtml(c, new Html.ImageGetter() 
	        {
				// Any embedded image becomes a zero-size drawable, so img tags take up no space.
				public Drawable getDrawable(String source) 
				{
			      Drawable d = new ColorDrawable(android.R.color.black);
			      d.setBounds(0, 0, 0, 0);
			      return d;
			    }
			}, null);
	        text.setText(t, TextView.BufferType.SPANNABLE);
	        // Without this movement method, links in the text could not be clicked.
	        text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        	text.setText("");

        ImageView image = (ImageView)v.findViewById(R.id.image);
        // Clears the last row's icon before the new one loads or the view is hidden.
        image.setImageBitmap(null);
        if (comment.m_thumbnail == null)
			image.setVisibility(View.GONE);
		else
		{
			image.setVisibility(View.VISIBLE);
			
			ICancelTask task = new GetBuddyIconAsyncTask(m_parent, m_picasa, image, comment.m_thumbnail, false);
			// Registers the new task for this view; if another task was still registered, it is
			// cancelled.
			SoftReference<ICancelTask> priorReference = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
    		if (priorReference != null)
    		{
    			ICancelTask priorTask = priorReference.get();
	    		if (priorTask != null)
	    			priorTask.cancel(false);
    		}
    		if (task != null)
    			task.execute();
		}

        return v;
	}

}
