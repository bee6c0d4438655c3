package com.renratro.android.locate.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.features.BaseFeaturesManager;

/**
 * Starts the location services from the location alarms. Both run only while location is on and
 * "recovery" is approved; otherwise nothing starts, and as the services set the next alarm, the
 * chain of alarms ends here.
 */
public abstract class BaseAlarmLocateReceiver {

	public void getLocation(Context context, BaseFeaturesManager fm) {
		AppPrefs appPrefs = new AppPrefs(context);
		if (appPrefs.getLocationEnable() && fm.actionApprovedForSubLevel("recovery")) {
			// The wake lock taken under this tag is released when the location service ends its run.
			AppState.acquireLock(context, "com.renratro.android.wakelock.location.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			context.startService(new Intent(context, getLocationServiceClass()));
		} else {
			// No further check is scheduled.
			appPrefs.setNextLocationTime(null);
		}
	}

	public void syncLocation(Context context, BaseFeaturesManager fm) {
		if (new AppPrefs(context).getLocationEnable() && fm.actionApprovedForSubLevel("recovery")) {
			// Released by the location sync service when its run is done.
			AppState.acquireLock(context, "com.renratro.android.wakelock.location.sync.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			context.startService(new Intent(context, getLocationSyncService()));
		}
	}

	protected abstract Class<?> getLocationSyncService();

	protected abstract Class<?> getLocationServiceClass();
}
