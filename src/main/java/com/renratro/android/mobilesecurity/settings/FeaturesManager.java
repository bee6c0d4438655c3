/*
 * Tells BaseFeaturesManager which receiver, service and activity classes carry out each device
 * feature in this app: boot lock, location, lock, sound alarm, property exchange sync and wipe.
 * The hooks keep no state and return constant class literals or null.
 */
package com.renratro.android.mobilesecurity.settings;

import android.content.Context;

import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.mobilerecovery.activity.SoundAlarmActivity;
import com.renratro.android.mobilerecovery.receiver.BootLockReceiver;
import com.renratro.android.mobilerecovery.service.LocationService;
import com.renratro.android.mobilerecovery.service.LockService;
import com.renratro.android.mobilerecovery.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.service.WipeService;

public class FeaturesManager extends BaseFeaturesManager
{
	public FeaturesManager(Context context)
	{
		super(context);
	}

	@Override
	protected Class<?> getBootLockReceiver()
	{
		return BootLockReceiver.class;
	}

	@Override
	protected Class<?> getLocationService()
	{
		return LocationService.class;
	}

	@Override
	protected Class<?> getLockService()
	{
		return LockService.class;
	}

	@Override
	protected Class<?> getSyncActivityClass()
	{
		// The sync activity, sync service and check-in service hooks all return null, so those
		// features get no implementing class here.
		return null;
	}

	@Override
	protected Class<?> getSyncService()
	{
		return null;
	}

	@Override
	protected Class<?> getSoundAlarmActivityClass()
	{
		return SoundAlarmActivity.class;
	}

	@Override
	protected Class<?> getPropertyExchangeSyncService()
	{
		// Returns a class here, while LoginTask's hook of the same name returns null.
		return PropertyExchangeSyncService.class;
	}

	@Override
	protected Class<?> getWipeService()
	{
		return WipeService.class;
	}

    @Override
    protected Class<?> getCheckInServiceClass()
    {
        return null;
    }
}
