package com.bravazo.shutterfolio;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog
{
	/**
	 * An empty title becomes null so the dialog shows no empty title area; cancelable decides
	 * whether back or a tap outside dismisses it.
	 */
	public static MaterialDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
	{
		CharSequence actualTitle = title;
		if (title != null && title.length() == 0)
			actualTitle = null;
		return new MaterialDialog.Builder(context).title(actualTitle).content(message).progress(indeterminate, 0).cancelable(cancelable).show();
	}
}
