package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.common.activity.BaseSecurityQuestionActivity;
import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.task.LoginTask;

public class SecurityQuestionActivity extends BaseSecurityQuestionActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_security_questions;
	}

	@Override
	protected Spinner getSpinnerQuestions() {
		return (Spinner) findViewById(R.id.security_question_spinner);
	}

	@Override
	protected EditText getAnswer() {
		return (EditText) findViewById(R.id.security_question_answer_value);
	}

	@Override
	protected int getAnswerMinLength() {
		// Matches the length named in security_question_answer_warning.
		return 3;
	}

	@Override
	protected String[] getSecurityQuestions() {
		return getResources().getStringArray(R.array.stringarray_security_questions);
	}

	@Override
	protected TextView getSecurityQuestionNote() {
		return (TextView) findViewById(R.id.security_question_note);
	}

	@Override
	protected int getSecurityQuestionTextView() {
		return R.layout.layout_security_question_item;
	}

	@Override
	protected String getSecurityAnswerWarning() {
		return getString(R.string.security_question_answer_warning);
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.security_question_ok);
	}

	@Override
	protected Button getBackButton() {
		return (Button) findViewById(R.id.security_question_back);
	}

	@Override
	protected String getProgressTitle() {
		return getString(R.string.LOGIN_PROGRESS);
	}

	/**
	 * Returns null, so the base hands off to the app flow or logs in itself.
	 */
	@Override
	protected Class<?> getNextActivity() {
		return null;
	}

	@Override
	protected BaseLoginTask getLoginTask(Activity activity, ProgressDialog dialog) {
		return new LoginTask(activity, dialog);
	}
}
