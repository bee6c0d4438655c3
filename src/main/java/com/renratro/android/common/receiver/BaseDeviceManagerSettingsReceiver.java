package com.renratro.android.common.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;

/**
 * Device admin receiver for DevicePolicyManager password changes.
 */
public abstract class BaseDeviceManagerSettingsReceiver extends DeviceAdminReceiver
{
    protected abstract Class<?> getPropertyExchangeSyncService();

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        doPropertyExchangeSync(context);
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        setDeviceAdmin(context, true);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        return context.getString(getDisableWarningMsg());
    }

    protected abstract int getDisableWarningMsg();

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        setDeviceAdmin(context, false);
    }

    /**
     * Set app prefs value to isEnabled and also send payload with that value.
     * 
     * @param context
     * @param isEnabled
     */
    private void setDeviceAdmin(Context context, boolean isEnabled)
    {
        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.setDeviceAdminEnabled(isEnabled);
        doPropertyExchangeSync(context);
    }

    public void doPropertyExchangeSync(Context context)
    {
        if (getPropertyExchangeSyncService() != null)
        {
            Intent propExchangeSync = new Intent(context, getPropertyExchangeSyncService());
            AppState.acquireLock(context, "com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
            context.startService(propExchangeSync);
        }
    }
}
