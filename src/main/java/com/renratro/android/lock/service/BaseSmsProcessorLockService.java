package com.renratro.android.lock.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;

/**
 * Invoked on receiving a Lock Command. Enables the Boot Up Lock Receiver component, so that when
 * the device boots up next time, the Boot Up Lock Receiver class is invoked, records the lock
 * command in the App preferences and starts the lock service.
 * 
 * If no lock service is provided, nothing is done.
 *
 */
public abstract class BaseSmsProcessorLockService {
	public void lockPhone (Context context, boolean sendAck) {
		if (getLockService() != null) {
			// The boot receiver is enabled before the flag is stored, so a reboot from here on
			// restarts the lock.
			AppState.enableComponent(context, getBootLockReceiver().getName());
			AppPrefs appPreferences = new AppPrefs(context);
			// Sets bit 1, the pending-lock flag read by the boot and alarm receivers.
			appPreferences.addAppState(AppConstants.STATE_LOCK);
			Intent lockService = new Intent(context, getLockService());
			// Without this extra the lock thread ends without queueing an ack.
			if (sendAck) lockService.putExtra("sendAck", true);
	        AppState.acquireLock(context, "com.renratro.android.wakelock.lock.service",
	        									PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
	        									PowerManager.ACQUIRE_CAUSES_WAKEUP);
	        
			context.startService(lockService);				
		}
	}
	
	public void unlockPhone(Context context) {
		// Not guarded by getLockService. It starts whichever activity handles this action.
		Intent unlockPhone = new Intent("com.renratro.android.intent.unlock");
		unlockPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(unlockPhone);
	}
	protected abstract Class<?> getLockService();
	protected abstract Class<?> getBootLockReceiver();
}
