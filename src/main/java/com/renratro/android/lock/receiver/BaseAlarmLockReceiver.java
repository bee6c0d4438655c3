package com.renratro.android.lock.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.locl.util.AlarmUtil;

public abstract class BaseAlarmLockReceiver {

	/**
	 * Alarm receiver to fire every x seconds to ensure running tasks can be monitored
	 */
	public void lockPhone (Context context) {
		// Bit 1 of the stored app state marks a pending lock. While it is set, the lock service is
		// restarted. Otherwise the repeating alarm is cancelled so it stops firing.
		if (getLockService() != null && (new AppPrefs(context).getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK) {
			// Just in case, check if we need to start service again
			Intent lockService = new Intent(context, getLockService());
			// The wake lock taken under this tag is released in the lock service's onDestroy.
			AppState.acquireLock(context, "com.renratro.android.wakelock.lock.service",
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
			context.startService(lockService);				
		} else {
			// If no lock command is pending, do NOT try and lock device
			// Remove the alarm
			AlarmUtil.cancelLockAlarm(context, getAlarmReceiverClass());
		}
	}
	
	protected abstract Class<?> getLockService();
	protected abstract Class<?> getAlarmReceiverClass();
	
}
