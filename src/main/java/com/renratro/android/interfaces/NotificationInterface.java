/*
 * Declares one method supplying a NotificationDao for a given Context.
 */
package com.renratro.android.interfaces;

import android.content.Context;

import com.renratro.android.dao.NotificationDao;

public interface NotificationInterface
{
	public NotificationDao getNotificationData(Context context);
}
