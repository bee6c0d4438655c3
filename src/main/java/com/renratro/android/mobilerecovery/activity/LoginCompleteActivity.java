/*
 * Configures the base post-login screen for this app. It supplies the confirmation layout and its
 * views, the text resources, the activities to open next, and the alarm receiver, sync service and
 * features manager. Of the two default alarm hooks, only the location one schedules anything: it
 * calls LocateAlarmUtil with the inherited preferences and this app's AlarmReceiver, while the
 * backup hook does nothing.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.activity.BaseLoginCompleteActivity;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.service.PropertyExchangeSyncService;
import com.renratro.android.mobilesecurity.settings.FeaturesManager;

public class LoginCompleteActivity extends BaseLoginCompleteActivity {

    @Override
    protected void setDefaultBackupAlarm() {
        // skip backup
    };

    @Override
    protected void setDefaultLocationAlarm() {
        // Passing getAlarmReceiverClass makes the location alarm target the same receiver this
        // screen reports to the base.
        LocateAlarmUtil.setLocationDefaultAlarm(getApplicationContext(), mAppPrefs, getAlarmReceiverClass());
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_backup_confirmation;
    }
    
    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected TextView getConfirmationTextView() {
        return (TextView) findViewById(R.id.backup_confirmation_confirm);
    }

    @Override
    protected Button getSyncNoButton() {
        return (Button) findViewById(R.id.backup_confirmation_no);
    }

    @Override
    protected Button getSyncYesButton() {
        // No yes button is supplied: this getter returns null, getSyncYesButtonId returns 0 and
        // getSyncContent is 0, so all three agree that it is absent.
        return null;
    }

    @Override
    protected Button getMainMenuButton() {
        // The view with ID backup_confirmation_yes serves as the main menu button, and
        // getMainMenuButtonId returns that same ID, so the two must be changed together.
        return (Button) findViewById(R.id.backup_confirmation_yes);
    }

    @Override
    protected int getNewUserTextId() {
        // New and returning users get the same welcome-back string.
        return R.string.STRING_WELCOMEBACK;
    }

    @Override
    protected int getReturnUserTextId() {
        return R.string.STRING_WELCOMEBACK;
    }

    @Override
    protected int getSyncContent() {
        return 0;
    }

    @Override
    protected int getSyncNoButtonId() {
        return R.id.backup_confirmation_no;
    }

    @Override
    protected int getSyncYesButtonId() {
        return 0;
    }

    @Override
    protected int getMainMenuButtonId() {
        return R.id.backup_confirmation_yes;
    }

    @Override
    protected Class<?> getErrorScreenActivityClass() {
        return ErrorScreenActivity.class;
    }

    @Override
    protected Class<?> getMainMenuActivityClass() {
        // The main menu and sync destinations both open BackupAssistantActivity.
        return BackupAssistantActivity.class;
    }

    @Override
    protected Class<?> getSyncActivityClass() {
        return BackupAssistantActivity.class;
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context) {
        return new FeaturesManager(context);
    }
}
