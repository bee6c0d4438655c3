package com.renratro.android.common.receiver;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receives notification for the following events: media mounted, package added, removed or changed, and airplane
 * mode enabled.
 */
public abstract class BaseSystemReceiver
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSystemReceiver.class);

    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();

        if (intentAction.equals(Intent.ACTION_MEDIA_MOUNTED))
        {
            s_logger.debug("+++++++++++ Media Mounted intent received " + intent.getDataString());
            handleMediaMounted(context, intent);
        }
        else if (intentAction.equals(Intent.ACTION_PACKAGE_ADDED))
        {
            handlePackageAdded(context, intent);
        }
        else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED))
        {
            handlePackageRemoved(context, intent);
        }
        else if (intentAction.equals(Intent.ACTION_PACKAGE_CHANGED))
        {
            handlePackageChanged(context, intent);
        }
        else if (intentAction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        {
            if (android.provider.Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1)
            {
                handleAirplaneModeEnabled(context, intent);
            }
        }
    }

    public abstract void handleMediaMounted(Context context, Intent intent);

    public abstract void handlePackageAdded(Context context, Intent intent);

    public abstract void handlePackageChanged(Context context, Intent intent);

    public abstract void handlePackageRemoved(Context context, Intent intent);

    public abstract void handleAirplaneModeEnabled(Context context, Intent intent);
}
