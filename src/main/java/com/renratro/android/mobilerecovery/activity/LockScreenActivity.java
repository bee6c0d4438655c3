/*
 * Configures the base lock screen for this app. It names the layout, services, receivers and
 * message strings the base uses, and adds D-pad focus movement between the PIN field, the OK
 * button and the emergency button. onCreate attaches one shared key listener to those three views,
 * and onConfigurationChanged sets the header image again after each configuration change. The
 * hooks for phone number, call-care button, recent-event strings and unlock warnings return null
 * or -1, so this subclass provides none of them.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.lock.activity.BaseLockScreenActivity;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.receiver.BootLockReceiver;
import com.renratro.android.mobilerecovery.service.LockService;
import com.renratro.android.mobilerecovery.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.service.RestoreService;

public class LockScreenActivity extends BaseLockScreenActivity {

    // Moves focus between PIN field, OK and emergency buttons with the D-pad
    public View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The listener switches on the ID of the view that received the key, so one instance
            // can serve all three views, which are ordered top to bottom as PIN, OK, emergency.
            switch (v.getId()) {
            case R.id.lock_screen_pin:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Focus moves only on ACTION_DOWN, but true is also returned for the matching
                    // ACTION_UP, so both halves of the press are consumed and default D-pad
                    // handling sees neither.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getOkButton().requestFocus();
                    }
                    return true;
                }
                break;
            case R.id.lock_screen_ok:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getEmergencyButton().requestFocus();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getPassword().requestFocus();
                    }
                    return true;
                }
                break;
            case R.id.lock_screen_emergency:
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getOkButton().requestFocus();
                    }
                    return true;
                }
                break;
            }
            // Any other key falls through to false so normal handling applies, such as digits
            // typed into the PIN field, UP on the PIN field or DOWN on the emergency button.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle onSavedInstance) {
        // Listeners are attached only after super.onCreate, so the view lookups below run once the
        // base has done its setup.
        super.onCreate(onSavedInstance);

        // The PIN field and OK button are used without a null check, so the layout must contain
        // both IDs; only the emergency button is checked.
        getPassword().setOnKeyListener(keyListener);
        getOkButton().setOnKeyListener(keyListener);
        Button emergencyButton = getEmergencyButton();
        if (emergencyButton != null) {
            emergencyButton.setOnKeyListener(keyListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // reapply the header image
        ImageView imgView = (ImageView) findViewById(R.id.lock_screen_header);
        // This lookup is not null-checked either, so the header view must exist in the layout that
        // is active after the change.
        imgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.securelock_header));
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_lock_screen;
    }

    @Override
    protected Class<?> getLockService() {
        return LockService.class;
    }

    @Override
    protected Class<?> getBootLockReceiver() {
        return BootLockReceiver.class;
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected Button getOkButton() {
        return (Button) findViewById(R.id.lock_screen_ok);
    }

    @Override
    protected int getMessage() {
        // getMessage and getIncorrectLogin return string resource IDs, not resolved text.
        return R.string.lock_screen_message_1;
    }

    @Override
    protected int getIncorrectLogin() {
        return R.string.lock_screen_invalid_login;
    }

    @Override
    protected TextView getTextView() {
        return (TextView) findViewById(R.id.lock_screen_message_1);
    }

    @Override
    protected EditText getPhoneNumber() {
        return null;
    }

    @Override
    protected EditText getPassword() {
        return (EditText) findViewById(R.id.lock_screen_pin);
    }

    @Override
    protected Button getEmergencyButton() {
        return (Button) findViewById(R.id.lock_screen_emergency);
    }

    @Override
    protected Button getCallCareButton() {
        return null;
    }

    @Override
    protected String getProgressMessage() {
        return null;
    }

    @Override
    protected Class<?> getFinishedActivity() {
        return null;
    }

    @Override
    protected Class<?> getSoundAlarmActivity() {
        return SoundAlarmActivity.class;
    }

    @Override
    protected String getFinishedActivityTitle() {
        return null;
    }

    @Override
    protected String getFinishedActivityMessage() {
        return null;
    }

    @Override
    protected Class<?> getRestoreService() {
        return RestoreService.class;
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected int getBlankErrorMessage() {
        // -1 is not a valid resource ID, so no blank-input message is named.
        return -1;
    }

    @Override
    protected boolean storingRecentEventsEnabled() {
        // Recent-event storage is off, which matches the null unlock and wipe event strings below.
        return false;
    }

    @Override
    protected String getUnlockRecentEventString() {
        return null;
    }

    @Override
    protected String getWipeRecentEventString() {
        return null;
    }

    @Override
    protected String getWipeAndUnlockRecentEventString() {
        return null;
    }

    @Override
    protected TextView getPhoneLockLabelView() {
        return null;
    }

    @Override
    protected TextView getUnLockWarningTextView() {
        return null;
    }

    @Override
    protected TextView getVisitSiteInfoTextView() {
        return null;
    }

    @Override
    protected View getUnLockWarningViewGroup() {
        return null;
    }

    @Override
    protected int getUnlockNoOfAttemptWarning() {
        // As with getBlankErrorMessage, -1 gives no attempt count, and the unlock warning views
        // above are also null.
        return -1;
    }

    @Override
    protected String getPhoneUnlockHelpString() {
        return null;
    }

    @Override
    protected String getVisitSiteInfoString() {
        return null;
    }

}
