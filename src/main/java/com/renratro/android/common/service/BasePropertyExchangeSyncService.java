package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.app.state.AppStateAndroid22;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.common.util.AutoSyncUtil;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.interfaces.NotificationInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends local status properties to the server, then applies the values read back from prefs and
 * reschedules alarms. A PropertyExchangeException operation code of "1", "2" or "3" triggers
 * reset, lock or wipe. Any other code schedules a retry.
 */
public abstract class BasePropertyExchangeSyncService extends IntentService implements NotificationInterface {
    private static final int FAILED_PROPERTY_SYNC_ALARM_MIN = 60; // force property exchange sync after 1 hour
    private static final int HOUR = 60;
    // Property exchange sync variable keys, backup status
    public static final String PROPERTY_ACCOUNT_ACTIVE = "INSTALLED_USER";
    // Property exchange sync variable keys, recovery-lock status
    public static final String PROPERTY_PHONE_LOCKED = "CURRENT_LOCKSTATUS";
    // Property exchange sync variable keys, wipe status
    public static final String PROPERTY_PHONE_WIPED = "DATA_WIPED";
    // Property exchange sync variable keys, locate status
    public static final String PROPERTY_GPS_ENABLE = "LOCATIONCHECK_ON";
    // Property exchange sync variable keys, gps update frequency
    public static final String PROPERTY_GPS_FREQUENCY = "GPS_INTERVAL";
    // Property exchange sync variable keys, gps update battery level
    public static final String PROPERTY_GPS_BATTERY_LEVEL = "GPS_BATTERY";
    // Property exchange sync variable keys, autobackup frequency
    public static final String PROPERTY_AUTOBACKUP_FREQUENCY = "AUTOBACKUP_FREQUENCY";
    // Property exchange sync variable keys, autobackup day
    public static final String PROPERTY_AUTOBACKUP_DAY = "AUTOBACKUP_DAY";
    // Property exchange sync variable keys, autobackup time range
    public static final String PROPERTY_AUTOBACKUP_TIME_RANGE = "AUTOBACKUP_TIME_RANGE";
    // Property exchange sync key for C2DM handshake token
    public static final String PROPERTY_C2DM_HANDSHAKE_TOKEN = "HandshakeToken";

    // Android device admin
    public static final String PROPERTY_ANDROID_DEVICE_ADMIN = "ANDROID_DEVICE_ADMIN";
    // Android native password
    public static final String PROPERTY_ANDROID_NATIVE_PASSWORD = "ANDROID_NATIVE_PASSWORD";

    protected AppPrefs mAppPrefs;

    protected BaseFeaturesManager mFeatureManager;

    private boolean doPropertyExchangeOnly = false;

    /**
     * The autobackup and device admin keys are written to prefs but are not in this list. They are
     * sent only if a subclass overrides getPropertyExchangeSyncKeys.
     */
    private static final String PropertyExchangeSyncKeys[] = new String[]{
            PROPERTY_ACCOUNT_ACTIVE,
            PROPERTY_PHONE_LOCKED,
            PROPERTY_PHONE_WIPED,
            PROPERTY_GPS_ENABLE,
            PROPERTY_GPS_FREQUENCY,
            PROPERTY_GPS_BATTERY_LEVEL,
            PROPERTY_C2DM_HANDSHAKE_TOKEN};

    /**
     * Get an array of keys to call property exchange sync for
     */
    protected String[] getPropertyExchangeSyncKeys() {
        return PropertyExchangeSyncKeys;
    }

    /**
     * Chooses whether to use hour or minute as the denominator
     * when sending gps frequency preference to server.
     * Sends false (minute denominator) by default, override to send true
     */
    protected boolean useHourForGPSFrequency() {
        return false;
    }

    public BasePropertyExchangeSyncService() {
        super("PropertyExchangeSyncService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Fields are set before super.onStart, which queues the intent for the worker thread, so
        // they are ready before onHandleIntent runs.
        doPropertyExchangeOnly = intent.getBooleanExtra("com.renratro.android.extra.property.exchange.only", false);

        mAppPrefs = new AppPrefs(this);

        mFeatureManager = getFeaturesManager(this);

        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // Enable intent redelivery through reflection where available
            if (AppState.getSDKVersion() >= Build.VERSION_CODES.ECLAIR) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class intentService = Class.forName("android.app.IntentService");
                    Method method = intentService.getMethod("setIntentRedelivery", boolean.class);
                    method.invoke(this, true);
                } catch (Exception e) {
                    // Nothing to do if this method is not available.
                }
            }
            doWork(intent);
        } finally {
            // Releases the wake lock that starters take under this tag before calling
            // startService.
            AppState.releaseLock("com.renratro.android.wakelock.property.exchange.service");
        }
    }

    protected void doWork(Intent intent) {

        ConfigurationModule configurationModule = ApplicationManager.getInstance()
                .retrieveModule(ConfigurationModule.class);

        try {
            if (doPropertyExchangeOnly) {
                // In exchange-only mode no properties are sent. The local prefs and the retry
                // alarm are left untouched.
                configurationModule.performPropertyExchange(false, false, mAppPrefs, null, false, null);
            } else {
                Map<String, String> properties = getPropertyExchangeSyncKeyValue();
                configurationModule.performPropertyExchange(false, false, mAppPrefs, null, true, properties);

                // Runs after the exchange so that it reads the property keys back from prefs.
                updatePropertyExchangeSyncVariablesLocal();

                // A successful full sync cancels any retry alarm set by the failure branch below.
                AutoSyncUtil.cancelPropertyExchangeSync(getApplicationContext(), getAlarmReceiverClass());
            }
        } catch (PropertyExchangeException e) {

            // Reset the application.
            if ("1".equals(e.getOperation())) {
                resetApplication();
            }
            // Lock the phone and perform property exchange
            else if ("2".equals(e.getOperation())) {
                // lockPhoneWithAck sets app-state bit 1 right away, so the sync queued next
                // reports PROPERTY_PHONE_LOCKED as "1".
                lockPhoneWithAck();
                doPropertyExchangeSync();
            } else if ("3".equals(e.getOperation())) {
                // Wipe the phone, lock the phone and perform property exchange.
                wipePhone();
                // wipePhone has already set bit 16, so the following sync also reports
                // PROPERTY_PHONE_WIPED as "1".
                lockPhoneWithAck();
                doPropertyExchangeSync();
            } else {
                // Reset the alarm
                AutoSyncUtil.setPropertyExchangeSync(getApplicationContext(), FAILED_PROPERTY_SYNC_ALARM_MIN,
                        getAlarmReceiverClass(), doPropertyExchangeOnly);
            }
        }

        // If notification data is available and the phone number has changed,
        // reset the app unless the device is locked.
        if (getNotificationData(getApplicationContext()) != null
                && AppState.isPhoneNumberChanged(getApplicationContext(), mAppPrefs.getPhoneNumber())
                && (mAppPrefs.getAppState() & AppConstants.STATE_LOCK) != AppConstants.STATE_LOCK) {
            resetApplication();
            // Show notification message
            showResetNotification();
        }

    }

    /**
     * Clears state through AppState, then cancels both the property exchange alarm and the
     * location alarms.
     */
    private void resetApplication() {
        AppState.resetEverything(getApplicationContext());
        // Cancel property exchange and location alarms set through alarm manager.
        AutoSyncUtil.cancelPropertyExchangeSync(getApplicationContext(), getAlarmReceiverClass());
        cancelLocationAllAlarm();
    }

    private void lockPhoneWithAck() {
        // If the subclass gives no lock service, this does nothing: the lock bit is not set and no
        // receiver is enabled.
        if (getLockService() != null) {
            AppState.enableComponent(this, getBootLockReceiver().getName());
            // The lock bit is set before the service starts, so a sync queued right after already
            // sees it.
            mAppPrefs.addAppState(AppConstants.STATE_LOCK);
            Intent lockService = new Intent(this, getLockService());
            lockService.putExtra("sendAck", true);
            AppState.acquireLock(this, "com.renratro.android.wakelock.lock.service", PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
            startService(lockService);
        }
    }

    private void wipePhone() {
        // If the subclass gives no wipe service, this does nothing and bit 16 stays clear.
        if (getWipeService() != null) {
            AppState.acquireLock(this, "com.renratro.android.wakelock.wipe.service", PowerManager.PARTIAL_WAKE_LOCK);
            // Start wipe service
            startService(new Intent(this, getWipeService()));
            mAppPrefs.addAppState(AppConstants.STATE_WIPE);

        }
    }

    private void doPropertyExchangeSync() {
        if (getPropertyExchangeSyncService() != null) {
            Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
            AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service",
                    PowerManager.PARTIAL_WAKE_LOCK);
            startService(propExchangeSync);
        }
    }

    /**
     * Shows a notification message on reset.
     */
    private void showResetNotification() {
        if (getNotificationData(getApplicationContext()) != null) {
            AppState.setNotification(getNotificationData(getApplicationContext()));
        }
    }

    /**
     * Get the key-value pair for property sync.
     */
    public Map<String, String> getPropertyExchangeSyncKeyValue() {
        // Refreshes prefs first. Keys whose pref value is null are left out of the map rather than
        // sent empty.
        updatePropertyExchangeSync();

        Map<String, String> properties = new HashMap<String, String>();
        for (String key : getPropertyExchangeSyncKeys()) {
            String value = mAppPrefs.get(key, null);

            if (value != null) {
                properties.put(key, value);
            }

        }

        return properties;
    }

    /*
     * Update the property exchange key-value pairs.
     */
    public void updatePropertyExchangeSync() {
        // Backup Status
        mAppPrefs.set(PROPERTY_ACCOUNT_ACTIVE, (mAppPrefs.getSetupComplete()) ? "1" : "0");

        mAppPrefs.set(PROPERTY_C2DM_HANDSHAKE_TOKEN, mAppPrefs.getC2DMHandshakeToken());

        // Recovery values are written only when the "recovery" sub-level is approved. Otherwise
        // the old values stay in prefs and can still be sent.
        if (mFeatureManager.actionApprovedForSubLevel("recovery")) {
            // Recovery Status
            mAppPrefs.set(PROPERTY_PHONE_LOCKED,
                    (AppConstants.STATE_LOCK == (mAppPrefs.getAppState() & AppConstants.STATE_LOCK)) ? "1"
                            : "0");

            // Wipe Status
            mAppPrefs.set(PROPERTY_PHONE_WIPED,
                    (AppConstants.STATE_WIPE == (mAppPrefs.getAppState() & AppConstants.STATE_WIPE)) ? "1"
                            : "0");

            // Locate Status
            mAppPrefs.set(PROPERTY_GPS_ENABLE, mAppPrefs.getLocationEnable() ? "1" : "0");

            // Locate Status (Backup Status timer)
            mAppPrefs.set(PROPERTY_GPS_FREQUENCY, ""
                    + (mAppPrefs.getGPSBackupTime() / ((useHourForGPSFrequency()) ? HOUR : 1)));

            // Locate Status (Backup Status battery);
            mAppPrefs.set(PROPERTY_GPS_BATTERY_LEVEL, "" + mAppPrefs.getGPSBatteryLevel());

            // If SDK_INT is Froyo (version 8) or later, record the device admin state.
            if (getDeviceAdminReceiverClass() != null && AppState.getSDKVersion() >= Build.VERSION_CODES.FROYO) {

                // Android Device Admin
                mAppPrefs.set(PROPERTY_ANDROID_DEVICE_ADMIN, "" + mAppPrefs.getDeviceAdminEnabled());
                // Android Native Password
                mAppPrefs.set(PROPERTY_ANDROID_NATIVE_PASSWORD,
                        "" + AppStateAndroid22.isNativePasswordEnabled(getApplicationContext(), getDeviceAdminReceiverClass()));
            }

        }
        if (mFeatureManager.actionApprovedForSubLevel("sync")) {
            // Backup Status, Frequency
            AutoSyncFrequency frequency = mAppPrefs.getAutosyncFrequency();
            mAppPrefs.set(PROPERTY_AUTOBACKUP_FREQUENCY, AutoSyncFrequency.getAutoSyncFrequency(frequency));
            // NEVER sends NONE for both day and time. DAILY sends day-of-week NONE. WEEKLY and
            // FORTNIGHTLY send the day of week, and MONTHLY sends the day of month. Any other
            // frequency leaves the previous AUTOBACKUP_DAY in place.
            if (AutoSyncFrequency.NEVER == frequency) {
                mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE));
                mAppPrefs.set(PROPERTY_AUTOBACKUP_TIME_RANGE, AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE));
            } else {
                if (AutoSyncFrequency.DAILY == frequency) {
                    // Backup Status, Day
                    mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfWeek.getAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE));
                } else if (AutoSyncFrequency.WEEKLY == frequency || AutoSyncFrequency.FORTNIGHTLY == frequency) {
                    // Backup Status, Day
                    mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY,
                            AutoSyncDayOfWeek.getAutoSyncDayOfWeek(mAppPrefs.getAutosyncDayOfWeek()));
                } else if (AutoSyncFrequency.MONTHLY == frequency) {
                    // Backup Status, Day
                    mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY,
                            AutoSyncDayOfMonth.getAutoSyncDayOfMonth(mAppPrefs.getAutosyncDayOfMonth()));
                }

                // Backup Status, Time Range
                mAppPrefs.set(PROPERTY_AUTOBACKUP_TIME_RANGE,
                        AutoSyncTimeOfDay.getAutoSyncTimeOfDay(mAppPrefs.getAutosyncTimeOfDay()));
            }
        }

    }

    /*
     * Update the locally persisted property exchange key-value pairs.
     */
    public void updatePropertyExchangeSyncVariablesLocal() {
        if (mFeatureManager.actionApprovedForSubLevel("recovery")) {
            // The old values are captured before they are overwritten, so the change check below
            // can compare them.
            boolean bOldLocationEnable = mAppPrefs.getLocationEnable();
            int nOldLocationBackupTimeInterval = mAppPrefs.getGPSUserBackupTime();

            // If the key is missing, "0" means location is disabled. A non-numeric value makes
            // parseInt throw NumberFormatException.
            mAppPrefs.setLocationEnable(Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_ENABLE, "0")) == 1);

            // If the key is missing, the result is -1, or -60 when hour mode is on.
            mAppPrefs.setGPSUserBackupTime(Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_FREQUENCY, "-1"))
                    * ((useHourForGPSFrequency()) ? HOUR : 1));

            mAppPrefs.setGPSUserBatteryLevel(Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_BATTERY_LEVEL, "-1")));

            // Alarms are touched only when the enable flag or the interval changes. A change in
            // battery level alone reschedules nothing.
            if (bOldLocationEnable != mAppPrefs.getLocationEnable()
                    || nOldLocationBackupTimeInterval != mAppPrefs.getGPSUserBackupTime()) {
                if (!mAppPrefs.getLocationEnable()) {
                    cancelLocationAllAlarm();
                } else {
                    // Set the backup location alarm
                    setLocationAlarm();
                }

            }
        }

        if (mFeatureManager.actionApprovedForSubLevel("sync")) {
            // update local variables and, if there is a change in the timer, update also the backup alarm
            AutoSyncFrequency oldAutosyncFrequency = mAppPrefs.getAutosyncFrequency();
            AutoSyncDayOfWeek oldDayOfWeek = mAppPrefs.getAutosyncDayOfWeek();
            AutoSyncDayOfMonth oldDayOfMonth = mAppPrefs.getAutosyncDayOfMonth();
            AutoSyncTimeOfDay oldTimeOfDay = mAppPrefs.getAutosyncTimeOfDay();

            // Backup Status, Frequency
            AutoSyncFrequency frequency = AutoSyncFrequency
                    .getAutoSyncFrequency(mAppPrefs.get(PROPERTY_AUTOBACKUP_FREQUENCY, AutoSyncFrequency
                            .getAutoSyncFrequency(AutoSyncFrequency.NEVER)));

            mAppPrefs.setAutosyncFrequency(frequency);
            // Day fields that the frequency does not use are forced to NONE. Stale days therefore
            // never trigger setBackupAlarm.
            if (frequency == AutoSyncFrequency.NEVER || frequency == AutoSyncFrequency.DAILY) {
                mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.NONE);
                mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.NONE);
            } else if (frequency == AutoSyncFrequency.WEEKLY || frequency == AutoSyncFrequency.FORTNIGHTLY) {
                mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.getAutoSyncDayOfWeek(mAppPrefs
                        .get(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfWeek.getAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE))));
                mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.NONE);
            } else if (frequency == AutoSyncFrequency.MONTHLY) {

                mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.NONE);
                mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.getAutoSyncDayOfMonth(mAppPrefs.get(
                        PROPERTY_AUTOBACKUP_DAY,
                        AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE))));
            }

            mAppPrefs.setAutosyncTimeOfDay(AutoSyncTimeOfDay.getAutoSyncTimeOfDay(mAppPrefs.get(
                    PROPERTY_AUTOBACKUP_TIME_RANGE, AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE))));

            // Enum values are compared by identity. Any change among the four settings reschedules
            // the backup alarm once.
            if (oldAutosyncFrequency != mAppPrefs.getAutosyncFrequency()
                    || oldDayOfWeek != mAppPrefs.getAutosyncDayOfWeek()
                    || oldDayOfMonth != mAppPrefs.getAutosyncDayOfMonth() || oldTimeOfDay != mAppPrefs
                    .getAutosyncTimeOfDay()) {
                // Set the backup alarm
                setBackupAlarm();
            }
        }
    }

    protected abstract void setLocationAlarm();

    protected abstract void setBackupAlarm();

    protected abstract BaseFeaturesManager getFeaturesManager(Context context);

    protected abstract Class<?> getAlarmReceiverClass();

    protected abstract Class<?> getPropertyExchangeSyncService();

    protected abstract Class<?> getDeviceAdminReceiverClass();

    protected abstract Class<?> getLockService();

    protected abstract Class<?> getWipeService();

    protected abstract Class<?> getBootLockReceiver();

    protected abstract void cancelLocationAllAlarm();

}
