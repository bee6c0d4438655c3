/*
 * Configures the shared wipe service for this app. Acknowledgements go through SmsAckService and
 * alarms through AlarmReceiver, and batch wiping is turned on. The backup alarm cancel,
 * recent-event storage and its text are left empty, false or null.
 */
package com.renratro.android.mobilerecovery.service;

import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.wipe.service.BaseWipeService;

public class WipeService extends BaseWipeService
{
	@Override
	protected Class<?> getSmsAckService()
	{
		return SmsAckService.class;
	}

	@Override
	protected boolean doBatchWipe()
	{
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.renratro.android.wipe.service.BaseWipeService#cancelBackupAlarm()
	 */
	@Override
	protected void cancelBackupAlarm()
	{
	}

	@Override
	protected Class<?> getAlarmReceiver() 
	{
		return AlarmReceiver.class;
	}

	@Override
	protected boolean storeRecentEventsEnabled() 
	{
		return false;
	}

	@Override
	protected String getWipeRecentEventString() 
	{
		return null;
	}
}
