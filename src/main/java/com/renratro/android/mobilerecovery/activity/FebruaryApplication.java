/*
 * Application subclass that gives the shared base a sync resource bundle built on the application
 * context, and points logging at the bundled raw logger configuration.
 */
package com.renratro.android.mobilerecovery.activity;

import com.renratro.android.common.application.BaseApplication;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class FebruaryApplication extends BaseApplication {

    @Override
    public SyncResourceBundle getSyncResourceBundle() {
        // A new bundle is built on each call, so callers never share an instance.
        return new SyncResourceBundleImpl(getApplicationContext());
    }

    @Override
    protected int getLogConfigFileId() {
        return R.raw.logger;
    }
}
