/*
 * Binds the base choose-PIN screen to this app's layout and to LoginTask. It supplies the PIN,
 * confirm and email fields, the OK and back buttons with their ids, warning ids, progress texts
 * and a PIN length range of 4 to 12. For a returning user, setupViewForReturnUser renames the
 * screen and hides the confirm field. getConfirmPasswordEditText returns that field only while
 * mNewUser is true.
 */
package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.common.activity.BaseChoosePinActivity;
import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.task.LoginTask;

public class ChoosePinActivity extends BaseChoosePinActivity {

	@Override
	protected BaseLoginTask getLoginTask(Activity activity,
			ProgressDialog progressDialog) {
		// Each call creates a new LoginTask bound to the given activity and progress dialog.
		return new LoginTask(activity, progressDialog);
	}

	@Override
	protected int getBackButtonId() {
		return R.id.choose_pin_back;
	}

	@Override
	protected Button getBackButton() {
		return (Button) findViewById(R.id.choose_pin_back);
	}

	@Override
	protected Class<?> getNextActivity() {
		return null;
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_choose_pin;
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.choose_pin_ok);
	}

	@Override
	protected int getOkButtonId() {
		return R.id.choose_pin_ok;
	}

	@Override
	protected EditText getPasswordEditText() {
		return (EditText) findViewById(R.id.choose_pin_pin_value);
	}

	@Override
	protected int getPasswordWarningId() {
		return R.string.STRING_PIN_WARNING;
	}

	@Override
	protected EditText getPhonenumberEditText() {
		// The phone-number getters return the email field and the email label, so an email address
		// is entered in that slot.
		return (EditText) findViewById(R.id.choose_pin_email_value);
	}

	@Override
	protected TextView getPhonenumberTextView() {
		return (TextView) findViewById(R.id.choose_pin_email_label);
	}

	@Override
	protected String getProgressMessage() {
		return getString(R.string.LOGIN_PROGRESS_START);
	}

	@Override
	protected String getProgressTitle() {
		return getString(R.string.LOGIN_PROGRESS);
	}
	@Override
	protected int getEmailWarningId() {
		return R.string.STRING_EMAIL_WARNING;
	}
	@Override
	protected int getNoAccountWarningId() {
		// Returns -1 where a string resource id is expected.
		return -1;
	}
	@Override
	protected EditText getConfirmPasswordEditText() {
		// Returns null for a returning user, which matches the confirm field that
		// setupViewForReturnUser hides.
		return mNewUser ? (EditText) findViewById(R.id.choose_pin_confirm_value) : null;
	}

	@Override
	protected int getConfirmPasswordWarningId() {
		return R.string.STRING_PIN_CONFIRM_WARNING;
	}

	@Override
	protected int getPINMax() {
		return 12;
	}

	@Override
	protected int getPINMin() {
		return 4;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ImageView imgview = (ImageView)findViewById(R.id.choose_pin_header);
		imgview.setBackgroundDrawable(getResources().getDrawable(R.drawable.securelock_header));
	}
	
	@Override
	public void setupViewForReturnUser() {
		// Replaces the title, PIN label, info text and PIN hint with the returning-user strings,
		// and sets the confirm field to GONE so it takes up no space.
		setTitle(R.string.STRING_CHOOSE_PIN_TITLE_RETURN_USER);
		((TextView)findViewById(R.id.choose_pin_pin_label)).setText(R.string.STRING_CHOOSE_PIN_PIN_LABEL_RETURN_USER);
		((TextView)findViewById(R.id.choose_pin_logininfo)).setText(R.string.STRING_CHOOSE_PIN_INFO_RETURN_USER);
		((EditText)findViewById(R.id.choose_pin_pin_value)).setHint(R.string.STRING_CHOOSE_PIN_PIN_HINT_RETURN_USER);
		((EditText) findViewById(R.id.choose_pin_confirm_value)).setVisibility(View.GONE);
	}

}
