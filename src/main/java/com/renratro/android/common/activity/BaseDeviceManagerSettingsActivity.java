/*
 * Walks the user through activating this app as a device administrator for the receiver class a
 * subclass names, then moves on to the next activity. The button opens the system's
 * add-device-admin screen with an explanation text. When that screen returns, the activity starts
 * the subclass's next activity and finishes. Each time the screen resumes, the button's enabled
 * state is updated to reflect whether admin rights are already active.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public abstract class BaseDeviceManagerSettingsActivity extends Activity {
	DevicePolicyManager mDPM;
	ActivityManager mAM;
	ComponentName mDeviceAdmin;

	private Button mDeviceAdminButton;
	
    public static final int ENABLE_DEVICE_MANAGER = 1;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAM = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        mDeviceAdmin = new ComponentName(this, getDeviceAdminReceiverClass());

        setContentView(getLayout());

        mDeviceAdminButton = getDeviceAdminEnableButton();
        mDeviceAdminButton.setOnClickListener(clkListener);
	}
				
	void updateButtonStates() {
        // Disables the button once admin is active, so the request cannot be made again.
        boolean active = mDPM.isAdminActive(mDeviceAdmin);
        if (active) {
            mDeviceAdminButton.setEnabled(false);
        } else {
            mDeviceAdminButton.setEnabled(true);
        }
    }


	@Override
	protected void onResume() {
	    super.onResume();
	    // Refreshing here also covers the return from the system screen, because onResume follows
	    // onActivityResult.
	    updateButtonStates();
	}	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent i = new Intent(getApplicationContext(), getNextActivity());

        switch (requestCode) {
            // resultCode is not checked, so the flow moves on whether the user granted or declined
            // admin rights.
            case BaseDeviceManagerSettingsActivity.ENABLE_DEVICE_MANAGER:
            	// go ahead and start the next activity
            	finish();
                startActivity(i);
            	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Created when the activity is constructed, before onCreate assigns mDeviceAdminButton. The
     * comparison only happens on a click, by which time the button is set.
     */
    private View.OnClickListener clkListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(v == mDeviceAdminButton) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                String device_admin_text = getString(getDeviceAdminExtraHelpText());
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, device_admin_text);
                // The request code routes the system screen's result to onActivityResult.
                startActivityForResult(intent, ENABLE_DEVICE_MANAGER);
            }
        }
       };   
	
	protected abstract int getLayout();
	protected abstract Button getDeviceAdminEnableButton();
	protected abstract Class<?> getDeviceAdminReceiverClass();
	protected abstract Class<?> getNextActivity();
	protected abstract int getDeviceAdminExtraHelpText();
}
