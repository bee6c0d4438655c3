/*
 * Binds the base GPS settings screen to this app's layout. It finds the spinners and buttons by
 * ID, reads the backup interval and battery level choices from integer array resources, and names
 * the alarm receiver, sync service and features manager the base uses. Many optional hooks return
 * null or 0, so this subclass supplies no location chipset or network indicator views, no
 * enable-choice strings and no saved-confirmation screen.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.locate.activity.BaseGPSSettingsActivity;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.service.PropertyExchangeSyncService;
import com.renratro.android.mobilesecurity.settings.FeaturesManager;

public class GPSSettingsActivity extends BaseGPSSettingsActivity {

    @Override
    protected Spinner getBackupEnableSpinner() {
        // The view lookups depend on the layout from getLayout having been set; before that,
        // findViewById finds nothing and these getters return null.
        return (Spinner) findViewById(R.id.gps_backup_enable_value);
    }

    @Override
    protected Button getCancelButton() {
        return (Button) findViewById(R.id.gps_cancel);
    }

    @Override
    protected Spinner getBackupIntervalSpinner() {
        return (Spinner) findViewById(R.id.gps_backup_interval_value);
    }

    @Override
    protected Button getSaveButton() {
        return (Button) findViewById(R.id.gps_save);
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_gps_settings;
    }

    @Override
    protected int[] getBackupIntervalChoices() {
        // The interval values are read from an integer-array resource on every call and are not
        // cached.
        return getResources().getIntArray(R.array.INTARRAY_GPS_BACKUP_INTERVAL);
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected String[] getBackupEnableChoices() {
        return null;
    }

    @Override
    protected String getSettingsSavedString() {
        return null;
    }

    @Override
    protected Class<?> getGPSSettingsSavedClass() {
        return null;
    }

    @Override
    protected int getGpsInterval() {
        // Unlike the spinner getters, this returns the resource ID itself rather than a looked-up
        // view; getBatteryLevel and getBatteryLevelDescription do the same.
        return R.id.gps_settings_inerval;
    }

    @Override
    protected ImageView getLocChipsetImageView() {
        return null;
    }

    @Override
    protected int getLocEnableIcon() {
        // Zero is not a valid resource ID, so no icon resource is named here or in
        // getLocDisableIcon.
        return 0;
    }

    @Override
    protected int getLocDisableIcon() {
        return 0;
    }

    @Override
    protected TextView getLocChipsetTextViewEnable() {
        return null;
    }

    @Override
    protected TextView getLocChipsetTextViewDisable() {
        return null;
    }

    @Override
    protected ImageView getLocNWImageView() {
        return null;
    }

    @Override
    protected TextView getLocNWTextViewEnable() {
        return null;
    }

    @Override
    protected TextView getLocNWTextViewDisable() {
        return null;
    }

    @Override
    protected int getBatteryLevel() {
        return R.id.gps_settings_battery_level;
    }

    @Override
    protected int getBatteryLevelDescription() {
        return R.id.gps_settings_battery_description;
    }

    @Override
    protected Spinner getBatteryLevelSpinner() {
        return (Spinner) findViewById(R.id.gps_settings_battery_level_value);
    }

    @Override
    protected int[] getBatteryLevelChoices() {
        return getResources().getIntArray(R.array.INTARRAY_BATTERY_LEVEL);
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context) {
        // Builds a fresh FeaturesManager for the given context on each call.
        return new FeaturesManager(context);
    }
}
