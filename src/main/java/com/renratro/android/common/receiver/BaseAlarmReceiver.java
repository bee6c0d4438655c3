package com.renratro.android.common.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.interfaces.NotificationInterface;
import com.renratro.android.thread.UncaughtExceptionHandler;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receives all the alarm setup by the application for syncing
 */
public abstract class BaseAlarmReceiver implements NotificationInterface
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseAlarmReceiver.class);

    public void onReceive(Context context, Intent intent)
    {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

        AppPrefs appPref = new AppPrefs(context);

        if (appPref.getSetupComplete())
        {
            if (getNotificationData(context) != null
                    && appPref.isApplicationUpgradeAvailable(AppState.getApplicationVersion(context)))
            {
                AppState.setNotification(getNotificationData(context));
            }

            if (intent != null)
            {
                String action = intent.getAction();

                s_logger.debug("Alarm receiver called with type: " + action);

                if ("com.renratro.android.alarm.sync.contact".equals(action))
                {
                    if (appPref.getSyncContent() > 0)
                    {
                        syncContacts(context, getFeaturesManager(context));
                    }
                }
                else if ("com.renratro.android.alarm.get.location".equals(action))
                {
                    // sic
                    syncLocation(context, getFeaturesManager(context));
                }
                else if ("com.renratro.android.alarm.property.exchange.sync".equals(action))
                {
                    syncProperty(appPref, context,
                            intent.getBooleanExtra("com.renratro.android.extra.property.exchange.only", false));
                }
                else if ("com.renratro.android.alarm.sync.location".equals(action))
                {
                    // sic
                    getLocation(context, getFeaturesManager(context));
                }
                else if ("com.renratro.android.alarm.sms.ack".equals(action))
                {
                    ackSMS(context);
                }
                else if ("com.renratro.android.alarm.lock".equals(action))
                {
                    lockPhone(context);
                }
            }

        }
    }

    protected abstract void syncContacts(Context context, BaseFeaturesManager featuresManager);

    protected abstract void syncLocation(Context context, BaseFeaturesManager featuresManager);

    protected abstract BaseFeaturesManager getFeaturesManager(Context context);

    protected abstract void getLocation(Context context, BaseFeaturesManager featuresManager);

    protected abstract void startScheduledFullScan(Context context);

    protected abstract void tellEventHandlerServiceToPush(Context context);

    protected abstract void lockPhone(Context context);

    protected abstract void checkForActionsFromServer(Context context);

    protected abstract Class<?> getPropertyExchangeSyncService();

    protected abstract Class<?> getSmsAckService();

    protected void syncProperty(AppPrefs appPreferences, Context context, boolean propertyExchangeOnly)
    {
        if (getPropertyExchangeSyncService() != null)
        {
            Intent propExchangeSync = new Intent(context, getPropertyExchangeSyncService());
            propExchangeSync.putExtra("com.renratro.android.extra.property.exchange.only", propertyExchangeOnly);
            AppState.acquireLock(context, "com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
            context.startService(propExchangeSync);
        }
    }

    protected void ackSMS(Context context)
    {
        AppState.acquireLock(context, "com.renratro.android.wakelock.sms.ack.service", PowerManager.PARTIAL_WAKE_LOCK);
        context.startService(new Intent(context, getSmsAckService()));
    }
}
