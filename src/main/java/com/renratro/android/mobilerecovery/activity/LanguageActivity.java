/*
 * Gives the base language screen its layout resource; every other behaviour is inherited.
 */
package com.renratro.android.mobilerecovery.activity;

import com.renratro.android.common.activity.BaseLanguageActivity;
import com.renratro.android.mobilerecovery.R;

public class LanguageActivity extends BaseLanguageActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_language;
    }
}
