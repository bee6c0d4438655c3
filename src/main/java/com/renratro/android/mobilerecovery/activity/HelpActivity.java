/*
 * Gives the base help screen its layout resource and no back button; all other behaviour comes
 * from the base class.
 */
package com.renratro.android.mobilerecovery.activity;

import android.widget.Button;

import com.renratro.android.common.activity.BaseHelpActivity;
import com.renratro.android.mobilerecovery.R;

public class HelpActivity extends BaseHelpActivity {

    @Override
    protected Button getBackButton() {
        return null;
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_mainmenuhelp;
    }
}
