package com.renratro.android.common.features;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.util.LoggerUtil;

import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This class actually has all the code that performs necessary actions based on
 * commands.
 */
public abstract class BaseFeaturesManager
{
	private static final String TAG = BaseFeaturesManager.class.getSimpleName();

	private static final Logger s_logger = LoggerFactory
			.getLogger(BaseFeaturesManager.class);

	/**
	 * This state is static and shared by every instance; only the first constructor's context and
	 * prefs are kept.
	 */
	private static boolean isInitialized = false;
	private static AppPrefs appPreferences;
	private static HashMap<String, Long> subLevelMap;
	private static Context sContext;

	public static final String EXTRA_SMS_INVOKED = "smsInvoked";

	static
	{
		initializeHashMap();
	}

	public BaseFeaturesManager(Context paramContext)
	{
		if (!isInitialized)
		{
			// Later contexts are ignored. processIntent and doPropertyExchangeSync use sContext,
			// so an instance must be constructed before either is called.
			sContext = paramContext;
			appPreferences = new AppPrefs(sContext);
		}

		isInitialized = true;
	}

	// basic command
	public String processCommand(String command)
	{
		String log = "unknown";

		// The map lookup is case-sensitive while the branches below ignore case, so "SYNC" is
		// rejected here as unexpected before it reaches them.
		if (!subLevelMap.containsKey(command))
		{
			log = command;
			s_logger.warn("Unexpected command from subLevelMap: [" + command
					+ "]");
		}
		// If the corresponding bit in sublevel isn't set then do not perform
		// the associated action
		else if ((appPreferences.getSubLevel() & subLevelMap.get(command)) == 0)
		{
			// Example: sublevel 1 with lock's mask 2 gives 1 & 2 = 0 and returns "lock_no_access";
			// sublevel 3 gives 2 and the lock runs.
			s_logger.info("no access for this service");
			log = command + "_no_access";
		}
		else if (command.equalsIgnoreCase("sync"))
		{
			log = "sync";
			syncPhone(sContext);
		}
		else if (command.equalsIgnoreCase("lock"))
		{
			log = "lock";
			lockPhone(sContext, true);
		}
		else if (command.equalsIgnoreCase("soundalert"))
		{
			log = "soundalert";
			alertPhone(sContext);
		}
		else if (command.equalsIgnoreCase("wipe"))
		{
			log = "wipe";
			// Wipe locks first without an ack, then wipes; "delete" below skips the lock but logs
			// the same "wipe".
			lockPhone(sContext, false);
			wipePhone(sContext, appPreferences);
		}
		else if (command.equalsIgnoreCase("delete"))
		{
			log = "wipe";
			wipePhone(sContext, appPreferences);
		}
		else if (command.equalsIgnoreCase("SendLogs"))
		{
			log = "SendLogs";
			LoggerUtil.sendLogsToServer();
		}
		else if (command.equalsIgnoreCase("gpsrefresh"))
		{
			log = "gpsrefresh";
			refreshGps(sContext);
		}
		else if (command.equalsIgnoreCase("checkin"))
		{
			// checkin, reset, unlock and poll_action_queue leave the log value as "unknown".
			checkIn(sContext);
		}
		else if (command.equalsIgnoreCase("reset"))
		{
			reset(sContext);
		}
		else if (command.equalsIgnoreCase("unlock"))
		{
			unlock(sContext);
		}
		else if (command.equalsIgnoreCase("poll_action_queue"))
		{
			pollActionQueue(sContext);
		}
		else
		{
			// Map keys with no branch above, such as "backup" or "threatscan", land here once
			// their bit passes.
			log = command;
			s_logger.warn("Unexpected command: [" + command + "]");
		}

		return log;

	}

	// intent commands
	public void processIntent(Intent intent)
	{
		s_logger.debug("processing intent with action " + intent.getAction());

		sContext.startService(intent);
	}

	private static void initializeHashMap()
	{
		subLevelMap = new HashMap<String, Long>();
		subLevelMap.put("gpsrefresh", Long.valueOf(2L));
		subLevelMap.put("soundalert", Long.valueOf(2L));
		subLevelMap.put("sync", Long.valueOf(1L));
		subLevelMap.put("delete", Long.valueOf(2L));
		subLevelMap.put("wipe", Long.valueOf(2L));
		subLevelMap.put("lock", Long.valueOf(2L));
		// Mask 31 passes if any of the five lowest sublevel bits is set; 24 for poll_action_queue
		// needs bit 8 or bit 16.
		subLevelMap.put("SendLogs", Long.valueOf(31L));
		subLevelMap.put("gpsrefresh", Long.valueOf(2L));
		subLevelMap.put("checkin", Long.valueOf(1L));
		subLevelMap.put("reset", Long.valueOf(1L));
		subLevelMap.put("unlock", Long.valueOf(2L));
		subLevelMap.put("recovery", Long.valueOf(2L));
		subLevelMap.put("backup", Long.valueOf(1L));
		subLevelMap.put("threatscan", Long.valueOf(8L));
		subLevelMap.put("privacy", Long.valueOf(16L));
		subLevelMap.put("poll_action_queue", Long.valueOf(24L));
	}

	private void pollActionQueue(Context paramContext)
	{
		// get action queue
		Intent checkInIntent = new Intent(paramContext,
				getCheckInServiceClass());
		paramContext.startService(checkInIntent);

	}

	protected void syncPhone(Context paramContext)
	{
		// This protected method can be reached without going through processCommand, so it checks
		// the sync bit itself.
		if (((appPreferences.getSubLevel() & subLevelMap.get("sync")) != 0)
				&& getSyncActivityClass() != null)
		{
			Intent intent = new Intent(paramContext, getSyncActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(
					"com.renratro.android.extra.invoked.from",
					getSyncActivityClass().getName());
			intent.putExtra("com.renratro.android.extra.auto.sync", true);
			paramContext.startActivity(intent);
		}
	}

	protected void lockPhone(Context paramContext, boolean sendAck)
	{
		if (getLockService() != null)
		{
			Log.d(TAG, "LockService class name: "
					+ getLockService().getName());

			// enable boot receiver to start app if necessary after reboot
			AppState.enableComponent(paramContext, getBootLockReceiver()
					.getName());

			// append locked app state
			AppPrefs prefs = new AppPrefs(paramContext);
			// The boot receiver and locked state are recorded before the lock service is started.
			prefs.addAppState(AppConstants.STATE_LOCK);

			Intent intent = new Intent(paramContext, getLockService());
			if (sendAck)
			{
				intent.putExtra("sendAck", true);
			}

			// SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, before
			// the lock service starts.
			AppState.acquireLock(
					paramContext,
					"com.renratro.android.wakelock.lock.service",
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP);
			paramContext.startService(intent);
		}

	}

	private void alertPhone(Context paramContext)
	{
		s_logger.info("Alerting phone");

		if (getSoundAlarmActivityClass() != null)
		{
			Intent intent = new Intent(paramContext,
					getSoundAlarmActivityClass());

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("smsInvoked", true);
			paramContext.startActivity(intent);
		}
	}

	private void wipePhone(Context paramContext, AppPrefs prefs)
	{
		s_logger.info("Wiping phone");

		// With no wipe service nothing happens and state 16 is not set. With the sync bit the wipe
		// starts at once; otherwise a sync may run first and carry the wipe-after-sync extra.
		if (getWipeService() != null)
		{
			// With backup access, start the wipe directly.
			if ((prefs.getSubLevel() & subLevelMap.get("sync")) != 0)
			{
				deletePhone(paramContext, prefs);
			}
			else
			{
				// if this class does not have the backup functionality, then
				// launch the service to do the backup which will in turn launch
			    // the wipe service.
				if (getSyncService() != null && doSyncOnWipe())
				{
				    //make sure we don't loop by syncing during wipe
                    if ( (prefs.getAppState() & AppConstants.STATE_WIPE) == AppConstants.STATE_WIPE) {
                        // State 16 is added after every wipe attempt below, so a repeated wipe
                        // command skips the sync and deletes directly.
                        deletePhone(paramContext, prefs);
                    }
                    else {
    					Intent intent = new Intent(paramContext, getSyncService());
    					intent.setAction("com.renratro.android.intent.auto.sync");
    					intent.putExtra("com.renratro.android.extra.wipe.after.sync",
    							true);
    
    					if ( resetAppOnWipe() )
    					{
    					    //add reset flag for us to reset app after wipe
    					    intent.putExtra( "com.renratro.android.extra.reset.application", true );
    					}
    
    					// The wake lock is taken before startService so the device stays awake
    					// while the sync service starts.
    					AppState.acquireLock(paramContext,
    							"com.renratro.android.wakelock.sync.service", PowerManager.PARTIAL_WAKE_LOCK);
    					paramContext.startService(intent);
                    }
				}
				else
				{
					deletePhone(paramContext, prefs);
				}
			}

			// append wiped state - this will allow us to stop future sync events
            // and perform the actual wipe on next loop if anything goes wrong.
            prefs.addAppState(AppConstants.STATE_WIPE);
		}

	}

    protected void unlock(Context paramContext)
    {
        final Intent intent = new Intent("com.renratro.android.intent.unlock");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        paramContext.startActivity(intent);
    }

	private void deletePhone(Context paramContext, AppPrefs prefs)
	{
		if (getWipeService() != null)
		{
			AppState.acquireLock(paramContext, "com.renratro.android.wakelock.wipe.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			paramContext.startService(new Intent(paramContext,
					getWipeService()));
		}
	}

	protected void refreshGps(Context paramContext)
	{
		if (getLocationService() != null)
		{
			final Intent intent = new Intent(paramContext,
					getLocationService());
			intent.putExtra("smsInvoked", true);

			AppState.acquireLock(paramContext, "com.renratro.android.wakelock.location.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			paramContext.startService(intent);
		}
	}

	private void reset(Context paramContext)
	{
		AppState.resetEverything(paramContext);
	}

	protected void checkIn(Context paramContext)
	{
		// if we have a property exchange system, use it
		if (getPropertyExchangeSyncService() != null)
		{
			// A property exchange service takes priority; the sync service with the
			// property-exchange action is used only when none exists.
			doPropertyExchangeSync();
		}
		else if (getSyncService() != null)
		{
			final Intent intent = new Intent(paramContext, getSyncService());
			intent.setAction("com.renratro.android.intent.property.exchange");
			AppState.acquireLock(paramContext, "com.renratro.android.wakelock.sync.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			paramContext.startService(intent);
		}

	}

	public void doPropertyExchangeSync()
	{
		if (getPropertyExchangeSyncService() != null)
		{
			// property exchange is background task
			final Intent intent = new Intent(sContext,
					getPropertyExchangeSyncService());
			AppState.acquireLock(sContext,
					"com.renratro.android.wakelock.property.exchange.service",
					PowerManager.PARTIAL_WAKE_LOCK);
			sContext.startService(intent);
		}
	}

	/**
	 * Some services support launching the sync service before performing
	 * the wipe. Return true in this case.
	 *
	 * @return true if the pending sync is desired.
	 */
	protected boolean doSyncOnWipe()
	{
		// Defaults to false, so wipes without the sync bit delete directly unless a subclass
		// overrides this.
		return false;
	}

    /**
     * Return true if app needs reset with SharedPrefs and flags cleared
     *
     * @return true if app should be reset.
     */
    protected boolean resetAppOnWipe()
    {
        return false;
    }

	protected abstract Class<?> getCheckInServiceClass();

	protected abstract Class<?> getLocationService();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract Class<?> getSyncActivityClass();

	protected abstract Class<?> getSoundAlarmActivityClass();

	protected abstract Class<?> getLockService();

	protected abstract Class<?> getWipeService();

	protected abstract Class<?> getSyncService();

	protected abstract Class<?> getPropertyExchangeSyncService();

	public boolean actionApprovedForSubLevel(String actionType)
	{
	    // An action type missing from the map is never approved.
	    boolean isApproved = false;

	    // If actionType did not exist in subLevelMap
        if (!subLevelMap.containsKey(actionType))
        {
            s_logger.info("actionType <" + actionType + "> not found in subLevelMap");
        }
        else
        {
			// get bitmask for actionType
			long actionBit = subLevelMap.get(actionType);

			// If the corresponding actionBit in sublevel is set then approve the action
            if ( (appPreferences.getSubLevel() & actionBit) != 0)
			{
				isApproved = true;
			}
        }

        s_logger.debug("ActionType[" + actionType
        		+ "] tested with sublevel[" + appPreferences.getSubLevel() + "]: "
        		+ isApproved);

	    return isApproved;
	}

	public boolean threatScanSubscribed()
	{
		// True only when the sublevel has bit 8, the threatscan mask.
		boolean isSubscribed = false;
		String actionType = "threatscan";

		// If actionType exists in subLevelMap
		if (subLevelMap.containsKey(actionType))
		{
			// get bitmask for actionType
			long actionBit = subLevelMap.get(actionType);

			// If the corresponding actionBit in sublevel is set then it is subscribed
			if ( (appPreferences.getSubLevel() & actionBit) != 0)
			{
				isSubscribed = true;
			}
		}
		return isSubscribed;
	}

    public boolean appAssistSubscribed()
    {
        // True only when the sublevel has bit 16, the privacy mask.
        boolean isSubscribed = false;
        String actionType = "privacy";

        // If actionType exists in subLevelMap
        if (subLevelMap.containsKey(actionType))
        {
            // get bitmask for actionType
            long actionBit = subLevelMap.get(actionType);

            // If the corresponding actionBit in sublevel is set then it is subscribed
            if ( (appPreferences.getSubLevel() & actionBit) != 0)
            {
                isSubscribed = true;
            }
        }
        return isSubscribed;
    }

}
