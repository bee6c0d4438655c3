package com.renratro.android.locate.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.state.AppState;

/**
 * Invoked on receiving a gpsrefresh command. Starts the location service for one fix, marked as
 * asked for by a command so that the fix is uploaded and acknowledged. This works whether or not
 * periodic location checks are on.
 * 
 * If no location service is provided, nothing is done.
 */
public abstract class BaseSmsProcessorLocateService {

	public void locatePhone(Context context) {
		if (getLocationService() != null) {
			Intent locationService = new Intent(context, getLocationService());
			locationService.putExtra("smsInvoked", true);
			// The wake lock taken under this tag is released when the location service ends its run.
			AppState.acquireLock(context, "com.renratro.android.wakelock.location.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			context.startService(locationService);
		}
	}

	protected abstract Class<?> getLocationService();
}
