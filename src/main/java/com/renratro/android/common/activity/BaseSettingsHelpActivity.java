/*
 * Shows a subclass-supplied layout without a title bar and then calls customizeUI.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public abstract class BaseSettingsHelpActivity extends Activity {
    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        customizeUI();
    }

    /**
     * Empty hook that runs after setContentView, so overrides can find and adjust views in the
     * layout.
     */
    protected void customizeUI(){
    }
}
