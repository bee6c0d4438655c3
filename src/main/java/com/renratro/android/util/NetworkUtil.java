package com.renratro.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state utility. Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkUtil
{
	/**
	 * Tells whether a data network is connected.
	 * 
	 * @param context
	 *            any context
	 * @return <code>true</code> if the active network is connected, <code>false</code> if there
	 *         is no active network or it is not connected yet
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}

		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
