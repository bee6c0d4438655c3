/*
 * Routes every alarm broadcast to a shared base receiver, with three anonymous subclasses filling
 * in the app-specific pieces: which services to start, the features manager, and how location and
 * lock steps run. The main receiver forwards its location hooks to locateReceiver and its lock
 * hook to lockReceiver, so the three fields act as one unit. Several hooks are empty or return
 * null, so those alarm steps do nothing in this app.
 */
package com.renratro.android.mobilerecovery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.locate.receiver.BaseAlarmLocateReceiver;
import com.renratro.android.lock.receiver.BaseAlarmLockReceiver;
import com.renratro.android.mobilerecovery.service.LocationService;
import com.renratro.android.mobilerecovery.service.LocationSyncService;
import com.renratro.android.mobilerecovery.service.LockService;
import com.renratro.android.mobilerecovery.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.service.SmsAckService;
import com.renratro.android.mobilesecurity.settings.FeaturesManager;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Main receiver whose overrides name this app's services and FeaturesManager. Its getLocation,
	 * syncLocation and lockPhone read locateReceiver and lockReceiver, which are declared below.
	 * They read them when called, not when this object is built, so they see the fields once the
	 * outer instance is fully constructed.
	 */
	BaseAlarmReceiver receiver = new BaseAlarmReceiver()
	{
		@Override
		protected Class<?> getSmsAckService()
		{
			return SmsAckService.class;
		}

		@Override
		protected Class<?> getPropertyExchangeSyncService()
		{
			return PropertyExchangeSyncService.class;
		}

		// This override and the empty syncContacts, checkForActionsFromServer and
		// startScheduledFullScan make those steps no-ops here.
		@Override
		protected void tellEventHandlerServiceToPush(Context context)
		{
		}

		@Override
		protected void syncContacts(Context context, BaseFeaturesManager fm)
		{
		}

		@Override
		protected void getLocation(Context context, BaseFeaturesManager fm)
		{
			locateReceiver.getLocation(context, fm);
		}

		@Override
		protected BaseFeaturesManager getFeaturesManager(Context context)
		{
			return new FeaturesManager(context);
		}

		@Override
		protected void checkForActionsFromServer(Context context)
		{
		}

		@Override
		protected void startScheduledFullScan(Context context)
		{
		}

		@Override
		protected void syncLocation(Context context, BaseFeaturesManager fm)
		{
			locateReceiver.syncLocation(context, fm);
		}

		// No notification data is supplied for alarms.
		@Override
		public NotificationDao getNotificationData(Context context) {
			return null;
		}

		@Override
		protected void lockPhone(Context context) {
			lockReceiver.lockPhone(context);
		}	
	};

	/**
	 * Supplies the location sync and location service classes for the location steps forwarded
	 * from receiver.
	 */
	BaseAlarmLocateReceiver locateReceiver = new BaseAlarmLocateReceiver()
	{

		@Override
		protected Class<?> getLocationSyncService()
		{
			return LocationSyncService.class;
		}

		@Override
		protected Class<?> getLocationServiceClass()
		{
			return LocationService.class;
		}
		
	};
	
	/**
	 * Supplies LockService for the forwarded lockPhone call and names this class as its alarm
	 * receiver.
	 */
	BaseAlarmLockReceiver lockReceiver = new BaseAlarmLockReceiver()
	{
		@Override
		protected  Class<?> getLockService() 
		{
				return LockService.class;
		}
		@Override
		protected Class<?> getAlarmReceiverClass()
		{
			return AlarmReceiver.class;
		}
	};
	/**
	 * Each broadcast is passed on unchanged. No filtering on the intent happens here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		receiver.onReceive(context, intent);
	}

}
