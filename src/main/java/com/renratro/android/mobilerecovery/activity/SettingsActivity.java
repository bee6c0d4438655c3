package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renratro.android.mobilerecovery.R;

/**
 * Settings reached from the main menu. A plain Activity, as BaseSettingsActivity needs language
 * and auto-sync buttons this layout does not have.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_settings);

        findViewById(R.id.settings_account_info).setOnClickListener(this);
        findViewById(R.id.settings_gps_interval).setOnClickListener(this);
        findViewById(R.id.settings_change_pin).setOnClickListener(this);
        findViewById(R.id.settings_setup_help).setOnClickListener(this);
    }

    public void onClick(View view) {
        Class<?> nextScreen;
        switch (view.getId()) {
        case R.id.settings_account_info:
            nextScreen = AccountInfoActivity.class;
            break;
        case R.id.settings_gps_interval:
            nextScreen = GPSSettingsActivity.class;
            break;
        case R.id.settings_change_pin:
            nextScreen = ChangePinActivity.class;
            break;
        default:
            nextScreen = SettingsHelpActivity.class;
            break;
        }
        startActivity(new Intent(this, nextScreen));
    }
}
