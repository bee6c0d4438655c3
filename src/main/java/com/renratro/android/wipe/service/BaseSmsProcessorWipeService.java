package com.renratro.android.wipe.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;

/**
 * Class that starts the services needed to wipe the phone
 *
 */
public abstract class BaseSmsProcessorWipeService {
	 
	/**
	 * A service that can sync the app before wipe. Return null if you don't need sync functionality
	 * @return the sync service class, or null
	 */
	protected abstract Class<?> getSyncService();
	
	/**
	 * A service that can wipe the devices content
	 * @return the wipe service class, or null
	 */
	protected abstract Class<?> getWipeService();
	
	/**
	 * Returns true if the application should be reset when syncing before a wipe
	 * @return whether to reset the application
	 */
	protected boolean resetAppOnWipe() {
		
		return false;
	}
	
	/**
	 * Returns true if the service should do a full sync before a wipe
	 * @return whether to sync before wiping
	 */
	protected boolean doSyncOnWipe() {
		
		// With this and resetAppOnWipe left at their false defaults, wipePhone always deletes
		// directly.
		return false;
	}
	
	/**
	 * Wipes the phone using the appropriate service.
	 * @param context
	 * @param appPreferences
	 */
	public void wipePhone(Context context, AppPrefs appPreferences) {
						
		//Only wipe if there is a service to wipe
		if(getWipeService() != null) {
			
			//If there is a sync service, try to back up first, and then delete.
			if(getSyncService() != null && doSyncOnWipe()) {
				
				//If the app state flag is already set, simply delete
				if((appPreferences.getAppState() & AppConstants.STATE_WIPE) == AppConstants.STATE_WIPE) {

					// Flag 0x10 is set at the end of every earlier wipePhone call that had a wipe
					// service, so a repeat call skips the sync.
					deletePhone(context, appPreferences);
				}
				else {

					Intent sync = new Intent(context, getSyncService());
					sync.setAction("com.renratro.android.intent.auto.sync");
					// Asks the sync service to wipe once it finishes. No wipe is started here.
					sync.putExtra("com.renratro.android.extra.wipe.after.sync", true);
					
					
					//Ask the sync service to reset the application as well
					if(resetAppOnWipe())
						sync.putExtra("com.renratro.android.extra.reset.application", true);
					
		        	AppState.acquireLock(context, "com.renratro.android.wakelock.sync.service", PowerManager.PARTIAL_WAKE_LOCK);
					context.startService(sync);
				}
			}
			else
				deletePhone(context, appPreferences);
			
			// Set on both paths, even when only the sync was started. It is never set when there
			// is no wipe service.
			appPreferences.addAppState(AppConstants.STATE_WIPE);
		}
	}
	
	/**
	 * Wipes the phone immediately using the specified wipe service.
	 * @param context
	 * @param appPreferences
	 */
	private void deletePhone(Context context, AppPrefs appPreferences) {
		
		// Checked again because getWipeService is called anew here.
		if(getWipeService() != null) {
			
			AppState.acquireLock(context, "com.renratro.android.wakelock.wipe.service", PowerManager.PARTIAL_WAKE_LOCK);
			context.startService(new Intent(context, getWipeService()));
		}
	}

}
