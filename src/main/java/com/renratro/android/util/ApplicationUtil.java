package com.renratro.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 
 * A simple application utility class which validates different type of
 * applications.
 * 
 */
public class ApplicationUtil
{
	
	/**
	 * Detect if this is a system app or not.
	 * 
	 * @param application
	 *            Application
	 * @return <code>true</code> if application is a system application,
	 *         <code>false</code> otherwise<br>
	 *         <b>Note</b> Defaults to <code>true</code> when the application
	 *         or its source directory is unknown.
	 */
	public static boolean isSystemApp(ApplicationInfo application)
	{
	    // Starts as true, so a null application or sourceDir counts as a system app and isValidApp
	    // rejects it.
	    boolean retVal = true;
	    
		if(application!=null && application.sourceDir!=null)
		{
			// This is a substring match anywhere in the path, so "/data/system/x.apk" also counts
			// as system.
			if(application.sourceDir.contains("/system/"))
			{
				retVal = true;
			}
			else
			{
			    retVal = false;
			}
		}
		
        return retVal;
	}
	
	/**
	 * Detect if this is a protected (app-private) app or not.
	 * 
	 * @param application
	 *            Application
	 * @return <code>true</code> if application is a protected application,
	 *         <code>false</code> otherwise<br>
	 *         <b>Note</b> Defaults to <code>true</code> when the application
	 *         or its source directory is unknown.
	 */
	public static boolean isProtectedApp(ApplicationInfo application)
	{
	    boolean retVal = true;
	    
		if(application!=null && application.sourceDir!=null)
		{
			// This is a substring match, so "app-private" anywhere in sourceDir marks the app
			// protected.
			if(application.sourceDir.contains("app-private"))
			{
				retVal = true;
			}
			else
			{
			    retVal = false;
			}
		}

        return retVal;
	}
	
	/**
	 * Determines if the application is our application. This isn't perfect as
	 * it only looks at the package name and not the signing key.
	 * 
	 * @param application
	 *            Application
	 * @param context
	 *            Our app's context
	 * @return <tt>true</tt> if the app is us, <tt>false</tt> otherwise
	 */
	public static boolean isOurApp(ApplicationInfo application, Context context)
	{
	    // A null application or packageName throws NullPointerException rather than returning
	    // false.
	    return application.packageName.equals(context.getPackageName());
	}
	
	/**
	 * Determines if an installed application is valid, i.e. it is neither our
	 * own app, nor a protected app, nor a system app.
	 * 
	 * @param application
	 *            Application
	 * @param context
	 *            Our app's context
	 * @return <tt>true</tt> if this application is valid, <tt>false</tt>
	 *         otherwise
	 */
	public static boolean isValidApp(ApplicationInfo application, Context context)
	{
	    // isOurApp runs first and dereferences application, so a null application throws here
	    // before the null-tolerant checks run.
	    return !ApplicationUtil.isOurApp(application, context)
	            && !ApplicationUtil.isProtectedApp(application)
	            && !ApplicationUtil.isSystemApp(application);
	}
}
