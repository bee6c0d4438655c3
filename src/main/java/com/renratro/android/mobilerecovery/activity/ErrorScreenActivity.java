/*
 * Gives the base error screen its layout, error code and message views and OK button, and formats
 * the error code text.
 */
package com.renratro.android.mobilerecovery.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.activity.BaseErrorScreenActivity;
import com.renratro.android.mobilerecovery.R;

public class ErrorScreenActivity extends BaseErrorScreenActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_error;
	}

	@Override
	protected TextView getErrorCodeTextView() {
		return (TextView) findViewById(R.id.textview_error_code);
	}

	@Override
	protected String getErrorCodeText(Object... params) {
		// Passes params as the format arguments of the ERROR_CODE string, so its placeholders are
		// filled in order from params.
		return getString(R.string.ERROR_CODE, params);
	}

	@Override
	protected TextView getErrorMessageTextView() {
		return (TextView) findViewById(R.id.textview_error_message);
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.button_ok);
	}
}
