/*
 * Bundles what a notification needs: a context, the class to launch, an id, and int icon, title
 * and body values. String title and body fields start null and are only set by assigning those
 * public fields directly.
 */
package com.renratro.android.dao;

import android.content.Context;

public class NotificationDao {

	public Context mContext;
	
	public Class<?> mNotificationLaunchClass;
	public int mNotificationID;
	public int mNotificationIcon;
	public int mNotificationTitle;
	public int mNotificationBody;
	public String mNotificationTitleString = null;
	public String mNotificationBodyString = null;
	
	
	/**
	 * Takes no title or body strings, so both string fields stay null until assigned.
	 */
	public NotificationDao(Context context, Class<?> notificationLaunchClass, int notificationID, int notificationIcon, 
			int notificationTitle, int notificationBody) {
		mContext = context;
		mNotificationLaunchClass = notificationLaunchClass;
		mNotificationID = notificationID;
		mNotificationIcon = notificationIcon;
		mNotificationTitle = notificationTitle;
		mNotificationBody = notificationBody;
	}
	
	

}
