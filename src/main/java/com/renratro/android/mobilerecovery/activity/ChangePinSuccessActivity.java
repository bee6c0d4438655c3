/*
 * Points the base change-PIN success screen at its layout and OK button, and returns null for both
 * the main menu activity and the main menu button.
 */
package com.renratro.android.mobilerecovery.activity;

import android.widget.Button;

import com.renratro.android.common.activity.BaseChangePinSuccessActivity;
import com.renratro.android.mobilerecovery.R;

public class ChangePinSuccessActivity extends BaseChangePinSuccessActivity {

	@Override
	protected Class<?> getMainMenuActivityClass() {
		return null;
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_change_pin_success;
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.button_result_ok);
	}

	@Override
	protected Button getMainMenuButton() {
		return null;
	}
}
