/*
 * Read-only details screen for one photo. It takes an optional local bitmap path and a serialized
 * SmugImage from the launching intent, and shows the bitmap if it decodes. Rows for caption,
 * owner, dimensions, file name, description and date taken are filled from the image's string
 * fields, and each row whose field is absent is hidden. Dimensions need both width and height, and
 * the date is converted from a UTC timestamp to the device's local format.
 */
package com.bravazo.shutterfolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.shutterfolio.data.SmugImage;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfoActivity extends AppCompatActivity {
	/**
	 * Medium date with short time, in the device locale and default time zone.
	 */
	private DateFormat m_formatter = null;
	private SmugImage m_image = null;
	private static final long MB = 1024 * 1024;

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.info);
        SDKHelper.homeUp (this);
        Intent intent = getIntent ();
        String filename = intent.getStringExtra ("filename");
        // The image extra is required: every field lookup below reads from it.
        m_image = (SmugImage) intent.getSerializableExtra ("image");
        m_formatter = SimpleDateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.SHORT);

        ImageView picture = (ImageView) findViewById (R.id.image);
        if (filename != null) {
            try {
                // A null bitmap from an unreadable file leaves the image view as laid out; running
                // out of memory on a large file is caught, so the text rows still load.
                Bitmap b = BitmapFactory.decodeFile (filename);
                if (b != null)
                    picture.setImageBitmap (b);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace ();
            }
        }
        // The caption is used as the title here and again as the description below.
        String title = (String)m_image.get ("Caption");
        if (title != null) {
            TextView titleTv = (TextView) findViewById (R.id.title);
            titleTv.setText (title);
            titleTv.setTextSize (20.0f);
        } else {
            findViewById (R.id.titleRow).setVisibility (View.GONE);
        }
        String owner = (String)m_image.get ("username");
        if (owner != null) {
            TextView ownerTv = (TextView) findViewById (R.id.owner);
            ownerTv.setText ("by " + owner);
        } else {
            findViewById (R.id.ownerRow).setVisibility (View.GONE);
        }
        NumberFormat formatter = DecimalFormat.getInstance ();
        formatter.setMaximumFractionDigits (2);
        try {
            TextView v;
            v = (TextView) findViewById (R.id.dimensions);
            String w = (String)m_image.get ("Width");
            String h = (String)m_image.get ("Height");
            // Width and Height are strings and are shown as given, e.g. "4000 x 3000"; if either
            // is missing, both the label and the value are hidden.
            if (w != null && h != null) {
                v.setText (w + " x " + h);
            } else {
                findViewById (R.id.dimensionsLabel).setVisibility (View.GONE);
                v.setVisibility (View.GONE);
            }
        } catch (Throwable t) {
            t.printStackTrace ();
        }
        TextView tv = (TextView) findViewById (R.id.titleName);
        String filenameInfo = (String)m_image.get ("FileName");
        if (filenameInfo != null) {
            tv.setText(filenameInfo);
        }
        else
            findViewById (R.id.titleNameRow).setVisibility (View.GONE);
        tv = (TextView) findViewById (R.id.descName);
        String descriptionInfo = (String)m_image.get ("Caption");
        if (descriptionInfo != null) {
            tv.setText(descriptionInfo);
        }
        else
            findViewById (R.id.descriptionRow).setVisibility (View.GONE);
        tv = (TextView) findViewById (R.id.dateTaken);
        String dateTakenInfo = (String)m_image.get ("Date");
        if (dateTakenInfo != null) {
            try {
                // Parses a UTC timestamp of the form year-month-day, a literal T,
                // hours:minutes:seconds and a trailing Z, then shows it in local time. If parsing
                // fails the row stays visible with the layout's own text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(dateTakenInfo);
                tv.setText(m_formatter.format(date));
            } catch (Throwable t) {
                t.printStackTrace ();
            }
        }
        else
            findViewById (R.id.dateTakenRow).setVisibility (View.GONE);
	}

	@Override
   	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = true;
        switch (item.getItemId())
        {
         	// The up arrow closes the screen; other items get the default handling.
         	case android.R.id.home:
             	finish();
             	break;
         	default:
         	    result = super.onOptionsItemSelected (item);
             	break;
         }
        return (result);
   }
	
}
