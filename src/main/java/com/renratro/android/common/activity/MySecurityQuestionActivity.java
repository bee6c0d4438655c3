/*
 * Drives a form screen where the user picks a security question from a spinner, types an answer
 * and, in one launch mode, an email address. onCreate reads the launching intent to decide whether
 * the email field is used, pulls its widgets and question list from the abstract getters, and
 * binds the questions to the spinner. formValidated checks the answer and, when needed, the email,
 * then stores the question and answer as optional flow parameters and the email in preferences.
 * Subclasses supply every widget, string and limit.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.util.StringUtil;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

/**
 * Activity for security question answer
 */
public abstract class MySecurityQuestionActivity extends BaseClientFlowActivity
{

    private EditText mEditTextEmail;
	private Button mButtonOk;
	private Button mButtonBack;
	private Messenger mAppFlowMessenger;
	private EditText mTextViewAnswer;
	private ArrayAdapter mAdapter;
	private String[] mSecurityQuestions;
	private Spinner mSpinnerQuestions;
	/**
	 * Set only in onCreate, from the intent action; it decides both whether the email field is
	 * shown and whether formValidated checks an email.
	 */
	private boolean mUsesEmail = false;
    protected HashMap<String, String> mHeaders = new HashMap<String, String>();
    private AppPrefs mPrefs;

    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // The result code is set before the synthetic back key press, so the screen that
            // launched this one receives 2001 when it closes.
            case 1000:
              setResult(2001);
              onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                  KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
              break;
            }
        }

    };

	protected abstract int getEmailWarningId();

	protected abstract EditText getEmail();

	protected abstract int getSecurityQuestionTextView();

	protected abstract EditText getAnswer();

	protected abstract String getSecurityAnswerWarning();

	protected abstract TextView getSecurityQuestionNote();

	protected abstract int getAnswerMinLength();

	protected abstract String[] getSecurityQuestions();

	protected abstract Spinner getSpinnerQuestions();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent startIntent = getIntent();
		final String action = startIntent.getAction();
		// Any other action, or none, leaves the email step off.
		if("com.renratro.android.intent.security.and.email".equals(action)){
			mUsesEmail=true;
		}
		mAppFlowMessenger = startIntent.getParcelableExtra("handler");
		mPrefs = new AppPrefs(getApplicationContext());

		mSpinnerQuestions = getSpinnerQuestions();
		mTextViewAnswer = getAnswer();
        mButtonOk = getLeftButton();
        mButtonBack = getRightButton();
        mSecurityQuestions = getSecurityQuestions();
        mEditTextEmail = getEmail();

        // getEmail may return null for layouts without an email field, so the field is hidden only
        // when it exists and the email mode is off.
        if(mEditTextEmail != null && !mUsesEmail){
        	mEditTextEmail.setVisibility(View.GONE);
        }

		// The spinner items are the strings from getSecurityQuestions, laid out with the resource
		// id from getSecurityQuestionTextView.
		mAdapter = new ArrayAdapter<String>(this, getSecurityQuestionTextView(), mSecurityQuestions);

		mSpinnerQuestions.setAdapter(mAdapter);

	}

	/**
	 * Check to see if the user has supplied the appropriate
	 * information.
	 *
	 * @return true if all info has been entered.
	 */
	@Override
	protected boolean formValidated() {

		boolean isValidated = false;

		if (properAnswerField())
		{
			isValidated = true;

			// The question and answer are stored before the email check runs. A failed email check
			// therefore still leaves them set.
			String qText = (String)mSpinnerQuestions.getSelectedItem();
			String answer = mTextViewAnswer.getText().toString();

            MyApplicationFlowActivity.addOptionalParameter(
                    "security-question", qText);
            MyApplicationFlowActivity.addOptionalParameter("security-answer", answer);

		} else {
			Toaster.showToast(this, getSecurityAnswerWarning());
		}

		if(mUsesEmail){
			String email = mEditTextEmail.getText().toString();

			if(StringUtil.isEmailValid(email)){
				mPrefs.setEmail(email);
			}else{
				// An invalid email overrides a valid answer. The result is true only when both
				// checks pass, and each failing check shows its own toast.
				isValidated = false;
				Toaster.showToast(getApplicationContext(), getEmailWarningId());
			}
		}
		return isValidated;
	}

	/**
	 * Check to see if the answer field is appropriate.
	 * The answer needs at least getAnswerMinLength() characters
	 * and must not be blank.
	 *
	 * @return true if the answer field is long enough and not blank.
	 */
	private boolean properAnswerField()
	{
		String answer = mTextViewAnswer.getText().toString();
		int answerLength = answer.length();
		boolean isProper = true;

		// The length test counts whitespace. With a minimum of 3, the answer "   " passes this
		// test but fails the trim test below.
		if (answerLength < getAnswerMinLength())
		{
			isProper = false;
		}
		else if ("".equals(answer.trim()))
		{
			isProper = false;
		}

		return isProper;
	}

	
}
