/*
 * Collects a PIN from a returning user and starts a login with it. onCreate sets the subclass
 * layout and attaches a ReturnPinOnClickListener to the OK and Back buttons, which tells them
 * apart by comparing the clicked view's id with getOkButtonId and getBackButtonId. A PIN whose
 * length lies between getPINMin and getPINMax is stored in AppPrefs, a non-cancelable progress
 * dialog is shown, and the subclass's BaseLoginTask is run with that dialog. Back ends the screen
 * with RESULT_CODE_CHOOSE_PIN_FAILED.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseReturnUserActivity extends Activity
{
    public static final int RESULT_CODE_CHOOSE_PIN_SUCCESS = 100;
    public static final int RESULT_CODE_CHOOSE_PIN_FAILED = 200;

    public static final String EXTRA_NEXT_SCREEN = "nextScreen";
    public static final String EXTRA_USES_EMAIL = "usesEmail";
    public static final String EXTRA_NEW_USER = "newUser";

    private static final Logger s_logger = LoggerFactory.getLogger(BaseReturnUserActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because the platform rejects window features asked for
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayout());

        Button okButton = getOkButton();
        Button backButton = getBackButton();
        // Either button may be null when the layout lacks it; it then simply gets no listener.
        if (okButton != null)
        {
            okButton.setOnClickListener(new ReturnPinOnClickListener(this));
        }
        if (backButton != null)
        {
            backButton.setOnClickListener(new ReturnPinOnClickListener(this));
        }
    }

    protected abstract int getLayout();

    protected abstract Button getOkButton();

    protected abstract int getOkButtonId();

    protected abstract Button getBackButton();

    protected abstract int getBackButtonId();

    protected abstract int getPasswordWarningId();

    protected abstract EditText getPasswordEditText();

    protected abstract int getPINMin();

    protected abstract int getPINMax();

    protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressBar);

    protected abstract String getProgressTitle();

    protected abstract String getProgressMessage();

    private class ReturnPinOnClickListener implements View.OnClickListener
    {
        /**
         * Outer activity, given to the progress dialog as its owner and to the login task.
         */
        private final BaseReturnUserActivity f_activity;

        public ReturnPinOnClickListener(BaseReturnUserActivity activity)
        {
            f_activity = activity;
        }

        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == getOkButtonId())
            {
                EditText pinEditText = getPasswordEditText();
                String passwordInput = pinEditText.getText().toString();
                boolean validInput = false;
                // Both bounds are inclusive: with a minimum of 4 and a maximum of 8, a 3-character
                // PIN is rejected while 4 or 8 characters pass.
                if (passwordInput.length() >= getPINMin() && passwordInput.length() <= getPINMax())
                {
                    validInput = true;
                }
                if (validInput)
                {
                    AppPrefs appPreferences = new AppPrefs(getApplicationContext());
                    // The PIN is written to preferences before the login task is created, so the
                    // task starts only after it is stored.
                    appPreferences.setPassword(passwordInput);

                    ProgressDialog progressBar = new ProgressDialog(v.getContext());
                    progressBar.setOwnerActivity(f_activity);
                    progressBar.setView(v);
                    progressBar.setIndeterminate(false);
                    // The user cannot dismiss the dialog; it is handed to the login task below.
                    progressBar.setCancelable(false);
                    progressBar.setTitle(getProgressTitle());
                    progressBar.setMessage(getProgressMessage());
                    progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Progress runs from 0 to 100 in the horizontal style.
                    progressBar.setMax(100);
                    progressBar.show();

                    BaseLoginTask loginTask = getLoginTask(f_activity, progressBar);
                    loginTask.execute();
                }
                else
                {
                    // validation error
                    s_logger.info("Invalid PIN chosen, length: " + passwordInput.length());
                    // put up message about failed validation
                    Toaster.showToast(getApplicationContext(), getPasswordWarningId());
                }
            }
            else if (id == getBackButtonId())
            {
                // Tells the calling activity that no PIN was chosen.
                setResult(RESULT_CODE_CHOOSE_PIN_FAILED);
                finish();
            }
        }
    }
}
