/*
 * Validates one email field with StringUtil.isEmailValid as the flow base class's formValidated
 * hook; a valid address is stored in AppPrefs, and anything else shows the subclass-supplied
 * warning toast.
 */
package com.renratro.android.common.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.renratro.android.util.StringUtil;
import com.renratro.android.widget.Toaster;

public abstract class MyEmailActivity extends BaseClientFlowActivity {
    private static final String TAG = BaseEmailActivity.class.getSimpleName();

    private EditText mEmailEditText;

    @Override
    protected abstract int getLayout();
    protected abstract EditText getEmailEditText();
    protected abstract int getEmailWarningId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEmailEditText = getEmailEditText();
    }

    @Override
    protected boolean formValidated() {
        boolean validated = false;
        
        // validate email
        String email = mEmailEditText.getText().toString();
        if (StringUtil.isEmailValid(email)) {
            // The address is stored only when valid, so a rejected entry leaves the previously
            // saved email in place.
            mAppPrefs.setEmail(email);
            validated = true;
        } else {
            // show error message
            Toaster.showToast(getApplicationContext(), getEmailWarningId());
        }
        
        return validated;
    }
}
