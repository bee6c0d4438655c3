/*
 * Fills in the shared location sync service's hooks for this app. Alarms route to AlarmReceiver,
 * while the lock, boot-lock, exchange-sync and wipe classes are returned as null.
 */
package com.renratro.android.mobilerecovery.service;

import com.renratro.android.locate.service.BaseLocationSyncService;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;

public class LocationSyncService extends BaseLocationSyncService
{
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
	
	@Override
	protected Class<?> getPropertyExchangeSyncService()
	{
		return null;
	}

	@Override
	protected Class<?> getWipeService()
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.renratro.android.locate.service.BaseLocationSyncService#getAlarmReceiver()
	 */
	@Override
	protected Class<?> getAlarmReceiver()
	{
		return AlarmReceiver.class;
	}
}
