package com.renratro.android.mobilerecovery.activity;

import com.renratro.android.common.activity.BaseSettingsHelpActivity;
import com.renratro.android.mobilerecovery.R;

/**
 * Setup help opened from the settings screen; supplies only the layout.
 */
public class SettingsHelpActivity extends BaseSettingsHelpActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_settingshelp;
    }
}
