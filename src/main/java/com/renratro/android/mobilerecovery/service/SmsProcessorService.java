/*
 * Handles SMS commands by forwarding each start request to a shared base processor, whose
 * overridden hooks carry out the actions. Alert, lock, unlock, wipe and locate are handed to four
 * helper fields, each naming this app's activity, service or receiver classes. Sync does nothing
 * and no check-in service is set. All five objects are created with the service instance and live
 * as long as it does.
 */
package com.renratro.android.mobilerecovery.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.alarm.service.BaseSmsProcessorAlarmService;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.service.BaseSmsProcessorService;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.locate.service.BaseSmsProcessorLocateService;
import com.renratro.android.lock.service.BaseSmsProcessorLockService;
import com.renratro.android.mobilerecovery.activity.SoundAlarmActivity;
import com.renratro.android.mobilerecovery.receiver.BootLockReceiver;
import com.renratro.android.wipe.service.BaseSmsProcessorWipeService;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsProcessorService extends Service
{
	private static final Logger s_logger = LoggerFactory.getLogger(SmsProcessorService.class);
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind. The service is driven only by start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Any Throwable, errors included, is caught and logged, so a failed command does not
		// propagate out of onStart.
		try
		{
			smsService.onStart(intent, startId);
		}
		catch (Throwable throwable)
		{
			s_logger.error("OnStart method failed", throwable);
		}

	}
	// extend the base
	BaseSmsProcessorService smsService = new BaseSmsProcessorService(this)
	{

		@Override
		protected void alertPhone(Context context)
		{
			// The helper fields are declared after smsService but are read only when a hook runs,
			// by which time all field initializers have completed.
			smsAlarmService.alertPhone(context);
		}

		@Override
		protected void lockPhone(Context context, boolean sendAck)
		{
			smsLockService.lockPhone(context, sendAck);
		}
		@Override
		protected void unlockPhone(Context context)
		{
			smsLockService.unlockPhone(context);
		}

		@Override
		protected void wipePhone(Context context, AppPrefs prefs)
		{
			smsWipeService.wipePhone(context, prefs);
		}

		@Override
		protected void locatePhone(Context context)
		{
			smsLocateService.locatePhone(context);
		}
		
		// Empty, so a sync command has no effect in this app.
		@Override
		protected void syncPhone(Context context)
		{
		}

		@Override
		protected Class<?> getSmsAckService()
		{
			return SmsAckService.class;
		}

		@Override
		public NotificationDao getNotificationData(Context context) {
			return null;
		}

		@Override
		protected Class<?> getCheckInService()
		{
			return null;
		}

		@Override
		protected Class<?> getPropertyExchangeSyncService()
		{
			return PropertyExchangeSyncService.class;
		};
	};

	/**
	 * Alert helper. SoundAlarmActivity is the activity class it names.
	 */
	BaseSmsProcessorAlarmService smsAlarmService = new BaseSmsProcessorAlarmService()
	{
		@Override
		protected Class<?> getSoundAlarmActivityClass()
		{
			return SoundAlarmActivity.class;
		}
	};

	BaseSmsProcessorLocateService smsLocateService = new BaseSmsProcessorLocateService(){

		@Override
		protected Class<?> getLocationService()
		{
			return LocationService.class;
		}
		
	};
	
	/**
	 * Lock helper, handling both lock and unlock. It names BootLockReceiver alongside LockService.
	 */
	BaseSmsProcessorLockService smsLockService = new BaseSmsProcessorLockService()
	{
		@Override
		protected Class<?> getLockService()
		{
			return LockService.class;
		}

		@Override
		protected Class<?> getBootLockReceiver()
		{
			return BootLockReceiver.class;
		}
	};
	/**
	 * Wipe helper. It names WipeService and returns null for the sync service class.
	 */
	BaseSmsProcessorWipeService smsWipeService = new BaseSmsProcessorWipeService()
	{
		@Override
		protected Class<?> getWipeService()
		{
			return WipeService.class;
		}

        @Override
        protected Class<?> getSyncService()
        {
            return null;
        }
	};
		
}
