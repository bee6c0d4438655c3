package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.interfaces.NotificationInterface;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receives broadcast when a device starts up
 * 
 * Action to restore the AlarmManager objects that are lost due to a reboot
 */
public abstract class BaseBootBroadcastReceiver extends BroadcastReceiver implements NotificationInterface
{
    static final long MINUTE = 1000 * 60;
    private static final Logger s_logger = LoggerFactory.getLogger(BaseBootBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        s_logger.debug("BootBroadcastReceiver");
        AppPrefs appPreferences = new AppPrefs(context);

        if (appPreferences.getSetupComplete())
        {
            if (getNotificationData(context) != null
                    && appPreferences.isApplicationUpgradeAvailable(AppState.getApplicationVersion(context)))
            {
                AppState.setNotification(getNotificationData(context));
            }

            AutoSyncFrequency freq = appPreferences.getAutosyncFrequency();
            // Restore the alarm for the background service only if the user has not specified "Never"
            if (freq != AutoSyncFrequency.NEVER && freq != null)
            {
                s_logger.debug("ALARM TYPE IS " + freq);
                if (checkAlarmExpired(appPreferences))
                {
                    s_logger.debug("EXPIRED ALARM");
                    if (intent != null)
                    {
                        setBackupExpiredAlarm(context, appPreferences, true);
                    }
                }
                else
                {
                    setBackupExpiredAlarm(context, appPreferences, false);
                }
            }

            if (appPreferences.getLocationEnable())
            {
                setLocationExpiredAlarm(context, appPreferences);
            }

            if (getPhoneNumberChangeService() != null
                    && AppState.isPhoneNumberChanged(context, appPreferences.getPhoneNumber())
                    && (appPreferences.getAppState() & AppConstants.STATE_LOCK) != AppConstants.STATE_LOCK)
            {
                Intent phoneNumberChangeService = new Intent(context, getPhoneNumberChangeService());
                AppState.acquireLock(context, "com.renratro.android.wakelock.phone.number.change.service", PowerManager.PARTIAL_WAKE_LOCK);
                context.startService(phoneNumberChangeService);
            }

            if (catalogAppsTaskIncomplete(appPreferences))
            {
                startCatalogAppsThread(context, appPreferences);
            }

            if (threatDefNeverUpdated(appPreferences))
            {
                startThreatDefUpdateService(context, appPreferences);
            }
        }
    }

    /** TODO intent to update threat definitions */
    protected void startThreatDefUpdateService(Context context, AppPrefs appPreferences)
    {

    }

    private boolean threatDefNeverUpdated(AppPrefs appPreferences)
    {
        return appPreferences.getLastThreatSigFileUpdateNumber() == 0;
    }

    protected void startCatalogAppsThread(Context context, AppPrefs appPreferences)
    {

    }

    private boolean catalogAppsTaskIncomplete(AppPrefs appPreferences)
    {
        return appPreferences.getAppCatalogingStarted() && !appPreferences.getAppCatalogingComplete();
    }

    public boolean checkAlarmExpired(AppPrefs appPreferences)
    {
        boolean checkExpired = false;
        if (appPreferences.getNextSyncTime() == null)
        {
            checkExpired = false;
        }
        else if ((appPreferences.getNextSyncTime()).getTime() <= System.currentTimeMillis())
        {
            checkExpired = true;
        }

        return checkExpired;
    }

    protected abstract Class<?> getAlarmReceiverClass();

    protected abstract void setBackupExpiredAlarm(Context context, AppPrefs appPreferences, boolean expired);

    protected abstract void setLocationExpiredAlarm(Context context, AppPrefs appPreferences);

    protected abstract Class<?> getPhoneNumberChangeService();
}
