/*
 * Binds the base change-PIN screen to this app's layout: the old, new and confirm PIN fields, the
 * save and cancel buttons, the warning texts, and the activities for success and error. The PIN
 * length limits it supplies are 4 and 12, the same as ChoosePinActivity. It also builds a progress
 * dialog that cannot be dismissed and restores the header image when the configuration changes.
 */
package com.renratro.android.mobilerecovery.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renratro.android.common.activity.BaseChangePinActivity;
import com.renratro.android.mobilerecovery.R;

public class ChangePinActivity extends BaseChangePinActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_change_pin;
	}
	
	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.change_pin_save);
	}
	
	@Override
	protected EditText getNewPasswordEditText() {
		return (EditText) findViewById(R.id.change_pin_newpin_value);
	}
	
	@Override
	protected EditText getOldPasswordEditText() {
		return (EditText) findViewById(R.id.change_pin_oldpin_value);
	}
	
	@Override
	protected Class<?> getChangePinSuccessActivityClass() {
		return ChangePinSuccessActivity.class;
	}
	
	@Override
	protected Class<?> getErrorScreenActivityClass() {
		return ErrorScreenActivity.class;
	}
	
	@Override
	protected String getInvalidPinText() {
		// The same warning string is returned for an invalid PIN and for an invalid PIN length.
		return getString(R.string.STRING_PIN_WARNING);
	}
	
	@Override
	protected Button getCancelButton() {
		return (Button) findViewById(R.id.change_pin_cancel);
	}
	
	@Override
	protected int getPINMax() {
		// Together with getPINMin this gives a length range of 4 to 12; keep it in step with
		// ChoosePinActivity, which returns the same values.
		return 12;
	}
	
	@Override
	protected int getPINMin() {
		return 4;
	}
	
	@Override
	protected String getSamePinText() {
		return getString(R.string.PIN_SAME);
	}
	
	@Override
	protected EditText getConfirmPasswordEditText() {
    	return (EditText) findViewById(R.id.change_pin_confirmpin_value);
	}
	
	@Override
	protected String getConfirmPasswordWarning() {
		return getString(R.string.STRING_PIN_CONFIRM_WARNING);
	}

	@Override
	protected String getNoDataNetworkWarning() {
		return getString(R.string.error_no_data);
	}

	@Override
	protected String getSuccessMessage() {
		// Returns null instead of a success message.
		return null;
	}

	@Override
	protected Class<?> getHomeScreenActivityClass() 
	{
		// Returns null instead of a home screen activity.
		return null;
	}

	@Override
	protected String getInvalidPinLength() {
		return getString(R.string.STRING_PIN_WARNING);
	}

    @Override
    public Dialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back key cannot dismiss it while the work is running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.STRING_PLEASEWAIT));
        return progressDialog;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The header is looked up again after each configuration change, so the current layout
		// must contain it or this call throws a NullPointerException.
		ImageView imgview = (ImageView)findViewById(R.id.change_pin_header);
		imgview.setBackgroundDrawable(getResources().getDrawable(R.drawable.securelock_header));
	}
	
}
