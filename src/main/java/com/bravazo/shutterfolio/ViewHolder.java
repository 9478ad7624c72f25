/*
 * Plain holder for one list row's widgets: text, rating bar, video view, check image and progress
 * bar, each null until assigned.
 */
package com.bravazo.shutterfolio;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

public class ViewHolder 
{
	public TextView m_textView = null;
	public RatingBar m_ratingBar = null;
	public View m_video = null;
	public ImageView m_checkBox = null;
	public ProgressBar m_progress = null;
}
