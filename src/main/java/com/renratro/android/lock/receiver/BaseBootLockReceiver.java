package com.renratro.android.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;

/**
 * This BroadCastReceiver class should be registered against the AndroidManifest.xml to start up the
 * Lock Service as soon as the device boot is complete. When there is a pending Lock Request from the
 * SMS Processor, then the Device is locked, else this receiver component is disabled to ensure that
 * the device is NOT locked from next boot.
 */
public abstract class BaseBootLockReceiver extends BroadcastReceiver {
	private static final String TAG = BaseBootLockReceiver.class.getSimpleName();

	/**
	 * If there is a pending Lock request, locks the device.
	 * If not, ensures that the Boot Up Lock Receiver component is not enabled.
	 */
	@Override
	public void onReceive (Context context, Intent intent) {
		AppPrefs appPreferences = new AppPrefs(context);
		
		Log.d(TAG, "action received: " + intent.getAction());
		if (getLockService() != null) {
			// Only bit 1 of the app state, the pending-lock flag, is tested; other bits are
			// ignored.
			if ((appPreferences.getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK) {
				// Invoke the lock service
				Intent lockService = new Intent(context, getLockService());
				// No wake lock is acquired when starting the service at boot
				context.startService(lockService);
			} else {
				// If user has not locked remote phone, 
				// then the App Component should not be enabled at boot up receiver
				// Reset the app component
				Log.d(TAG, "Package Name: " + context.getPackageName());
				try {
					// The receiver list is only logged and decides nothing. A
					// NameNotFoundException is printed, and the component is still disabled below.
					PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
					for (int i = 0; i < pi.receivers.length; i++) {
						Log.d(TAG, "Receiver: " + pi.receivers[i].name + " in " + pi.receivers[i].packageName + pi.receivers[i].enabled);
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Disables the component by the runtime subclass name, so the receiver declared in
				// the manifest is switched off. It stays off until a lock command enables it
				// again.
				AppState.disableComponent(context, getClass().getName());
			}
		}
	}
	
	protected abstract Class<?> getLockService();
}
