package com.renratro.android.util;

import android.os.Build;

public class DeviceUtil
{
	private static final String GOOGLE_SDK = "google_sdk";
	private static final String SDK 	   = "sdk";
	
	//--------------------------------------------------------------------------
	
	/**
	 * Returns <tt>true</tt> if we're running in a generic emulator (as opposed 
	 * to a real device), <tt>false</tt> otherwise.
	 */
	public static boolean isSimulator()
	{
		// This is an exact, case-sensitive match on Build.MODEL; any other model, including null,
		// gives false.
		return GOOGLE_SDK.equals(Build.MODEL) || SDK.equals(Build.MODEL);
	}
	
	//--------------------------------------------------------------------------
}
