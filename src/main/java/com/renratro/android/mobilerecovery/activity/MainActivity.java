/*
 * Configures the base launch activity for this app. It supplies the splash layout and root view,
 * the raw config stream, progress and error strings, the activities for first run, completed login
 * and returning users, and the alarm receiver. After the base onCreate it sets the preference
 * sub-level to 2. Only the missed-location alarm hook does any work, the backup hook is empty, and
 * setup is allowed to go ahead without a network.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.renratro.android.app.state.AppState;
import com.renratro.android.common.activity.BaseMainActivity;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.io.InputStream;

public class MainActivity extends BaseMainActivity {

    @Override
    protected Class<?> getInitialActivity() {
        return ApplicationFlowActivity.class;
    }

    @Override
    protected Class<?> getLoginCompletedActivity() {
        return LoginCompleteActivity.class;
    }

    @Override
    protected Class<?> getReturnActivity() {
        return MainMenuActivity.class;
    }

    @Override
    protected Class<?> getAlarmReceiver() {
        return AlarmReceiver.class;
    }

    @Override
    protected int getSplashId() {
        return R.layout.layout_splash;
    }

    @Override
    protected InputStream getConfigResource() {
        // Each call opens a new stream over the raw config resource, so every caller gets its own
        // stream.
        return getResources().openRawResource(R.raw.config);
    }

    @Override
    protected String getProgressConnectingText() {
        // These three progress strings are resolved through the application context, while
        // getProgressMessage and getProgressTitle use the activity's own getString; both read the
        // same string resources.
        return getApplicationContext().getString(R.string.CONNECTING);
    }

    @Override
    protected String getProgressDoneText() {
        return getApplicationContext().getString(R.string.DONE);
    }

    @Override
    protected String getProgressInitialSetupStartText() {
        return getApplicationContext().getString(R.string.INITIAL_SETUP_START);
    }
    
    @Override
    protected String getProgressMessage()
    {
        // This returns the same INITIAL_SETUP_START text as getProgressInitialSetupStartText.
        return getString(R.string.INITIAL_SETUP_START);
    }

    @Override
    protected String getProgressTitle()
    {
        return getString(R.string.INITIAL_SETUP);
    }

    @Override
    public SyncResourceBundle getSyncResourceBundle() {
        return new SyncResourceBundleImpl(getApplicationContext());
    }

    @Override
    public String genericIdentifier() {
        // The identifier path is chosen by SDK level: a device below ECLAIR (API 5), for example
        // one reporting 4, gets the first path, and API 5 or later gets the second.
        return AppState.getSDKVersion() < Build.VERSION_CODES.ECLAIR ? "/verizon_mr_android_legacy" : "/verizon_mr_android_base2";
    }

    @Override
    protected int getRootViewId() {
        return R.id.splash;
    }

    @Override
    protected void setMissedBackupAlarm() {
        // skip backup
    }

    @Override
    protected void setMissedLocationAlarm() {
        LocateAlarmUtil.setLocationDefaultAlarm(getApplicationContext(), mAppPrefs, getAlarmReceiver());
    }

    @Override
    protected Class<?> getBackupCompletedActivity() {
        return null;
    }

    @Override
    protected String getAuthenticationFailedText() {
        return getString(R.string.ERROR_AUTHENTICATION);
    }

    @Override
    protected String getAirplaneModeErrorText() {
        return getString(R.string.AIRPLANE_MODE_WARNING);
    }

    @Override
    protected Class<?> getErrorScreenActivityClass() {
        return ErrorScreenActivity.class;
    }

    @Override
    protected boolean getThroughSetupWithoutNetwork() {
        return true;
    }

    @Override
    protected String getNoDataNetworkMessage() {
        return getString(R.string.error_no_data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so any sub-level the base writes during creation is then
        // replaced with 2.
        mAppPrefs.setSubLevel(2L);
    }

    @Override
    public NotificationDao getNotificationData(Context context) {
        // No notification data access is provided for this app.
        return null;
    }
}
