package com.renratro.android.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts. Call on the UI thread.
 */
public class Toaster
{
	/**
	 * Shows a string resource as a long toast.
	 * 
	 * @param context
	 *            any context
	 * @param resId
	 *            the string resource; ids of 0 or less (callers use -1 for "no message") show
	 *            nothing
	 */
	public static void showToast(Context context, int resId)
	{
		if (resId <= 0)
		{
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a text as a long toast.
	 * 
	 * @param context
	 *            any context
	 * @param text
	 *            the text; <code>null</code> or empty text (a server error without a message,
	 *            for example) shows nothing
	 */
	public static void showToast(Context context, String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
