/*
 * Adapts the shared property exchange sync service to this app. Location alarms are set to the
 * default schedule and cancelled through LocateAlarmUtil against AlarmReceiver. Feature settings
 * come from a new FeaturesManager per call. The backup alarm hook is empty, and the notification
 * data, exchange-sync, wipe, lock, boot-lock and device-admin hooks return null.
 */
package com.renratro.android.mobilerecovery.service;

import android.content.Context;

import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.mobilesecurity.settings.FeaturesManager;

public class PropertyExchangeSyncService extends BasePropertyExchangeSyncService
{

	@Override
	public NotificationDao getNotificationData(Context context) {
		return null;
	}

	@Override
	protected Class<?> getAlarmReceiverClass()
	{
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getPropertyExchangeSyncService()
	{
		return null;
	}



	/**
	 * Empty, so this class never sets a backup alarm.
	 */
	@Override
	protected void setBackupAlarm()
	{
	}
	
	@Override
	protected Class<?> getWipeService()
	{
		return null;
	}

	@Override
	protected Class<?> getLockService()
	{
		return null;
	}

	@Override
	protected Class<?> getBootLockReceiver()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.renratro.android.common.service.BasePropertyExchangeSyncService#setLocationAlarm()
	 */
	@Override
	protected void setLocationAlarm()
	{
		// Uses mAppPrefs from the base service. This call and cancelLocationAllAlarm pass the same
		// receiver class, keeping set and cancel aimed at the same receiver.
		LocateAlarmUtil.setLocationDefaultAlarm(getApplicationContext(), mAppPrefs, getAlarmReceiverClass());
	}

	/* (non-Javadoc)
	 * @see com.renratro.android.common.service.BasePropertyExchangeSyncService#cancelLocationAllAlarm()
	 */
	@Override
	protected void cancelLocationAllAlarm()
	{
		LocateAlarmUtil.cancelLocationAllAlarm(getApplicationContext(), getAlarmReceiverClass());
	}

	@Override
	protected BaseFeaturesManager getFeaturesManager(Context context) 
	{
	    return new FeaturesManager(context);
	}

	@Override
	protected Class<?> getDeviceAdminReceiverClass() {
        return null;
	}

}
