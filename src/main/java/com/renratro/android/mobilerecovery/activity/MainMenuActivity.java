package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.mobilerecovery.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Home screen of a set-up user. A plain Activity rather than BaseMainMenuActivity, whose five
 * buttons and backup times this layout does not have. It shows the last and next location times
 * while location is enabled, and otherwise a button to the GPS settings.
 */
public class MainMenuActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private AppPrefs mAppPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_mainmenu);

        mAppPrefs = new AppPrefs(this);

        findViewById(R.id.mainmenu_gps_button).setOnClickListener(this);
        findViewById(R.id.mainmenu_settings).setOnClickListener(this);
        findViewById(R.id.button_help).setOnClickListener(this);
        findViewById(R.id.button_about).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also picks up a change made on the GPS settings screen.
        setLocationInfo();
        mAppPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void setLocationInfo() {
        boolean enabled = mAppPrefs.getLocationEnable();
        findViewById(R.id.mainmenu_gps_enable_layout).setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.mainmenu_gps_disable_layout).setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (!enabled) {
            return;
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());
        Date lastTime = mAppPrefs.getLastLocationTime();
        Date nextTime = mAppPrefs.getNextLocationTime();

        ((TextView) findViewById(R.id.mainmenu_lastlocationinfo)).setText(lastTime == null
                ? getString(R.string.STRING_LAST_LOCATION_INFO_NEVER)
                : getString(R.string.STRING_LAST_LOCATION_INFO, dateFormat.format(lastTime)));
        ((TextView) findViewById(R.id.mainmenu_nextlocationinfo)).setText(nextTime == null
                ? getString(R.string.STRING_NEXT_LOCATION_INFO_NEVER)
                : getString(R.string.STRING_NEXT_LOCATION_INFO, dateFormat.format(nextTime)));
    }

    /**
     * AppPrefs calls this on the writing thread, so the views are set on the main thread.
     */
    public void onSharedPreferenceChanged(SharedPreferences preference, String key) {
        if ("gps_last_backup_time".equals(key) || "gps_next_backup_time".equals(key)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setLocationInfo();
                }
            });
        }
    }

    public void onClick(View view) {
        Class<?> nextScreen;
        switch (view.getId()) {
        case R.id.mainmenu_gps_button:
            nextScreen = GPSSettingsActivity.class;
            break;
        case R.id.mainmenu_settings:
            nextScreen = SettingsActivity.class;
            break;
        case R.id.button_help:
            nextScreen = HelpActivity.class;
            break;
        default:
            nextScreen = AboutActivity.class;
            break;
        }
        startActivity(new Intent(this, nextScreen));
    }
}
