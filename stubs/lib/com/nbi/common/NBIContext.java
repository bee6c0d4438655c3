/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. NBIContext: holds the Android context the location
 * provider hands fixes on from; the API key and language are not used.
 */
package com.nbi.common;

import android.content.Context;

public class NBIContext
{
	private final Context f_context;

	public NBIContext(Context context, String apiKey, String language)
	{
		f_context = context;
	}

	public Context getContext()
	{
		return f_context;
	}
}
