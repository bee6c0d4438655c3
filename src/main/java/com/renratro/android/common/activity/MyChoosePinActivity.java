/*
 * Collects a PIN (password), an optional confirmation and an account identifier, which may be a
 * phone number or an email, then validates them and stores the password in AppPrefs. The launching
 * intent's action picks the mode: email, phone, or plain password. In plain mode the identifier
 * field stays hidden unless AppPrefs has no phone number. formValidated and clearFields override
 * BaseClientFlowActivity hooks. A failed confirmation or length check posts
 * MESSAGE_AUTH_ERROR_CLEAR_PASS to the local handler, which empties both PIN fields.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.util.Md5Util;
import com.renratro.android.util.StringUtil;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class MyChoosePinActivity extends BaseClientFlowActivity {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseChoosePinActivity.class);
    
    /**
     * The what value that makes mHandler empty the PIN and confirmation fields.
     */
    public static final int MESSAGE_AUTH_ERROR_CLEAR_PASS = 1000;

    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    private EditText mAccountIdentifierEditText;
    private TextView mEnterPhoneNumberTextView;

    protected boolean mUsesEmail = false;

    /**
     * Chooses which setup hook onCreate calls last; it defaults to the new-user setup.
     */
    protected boolean mNewUser = true;

    protected String mNextScreen = null;
    protected boolean mUsesPhoneNumber = false;

    protected abstract String getProgressTitle();
    @Override
    protected abstract String getProgressMessage();
    @Override
    protected abstract int getLayout(); // the layout of the activity so we can set the Layout outside of this code.
    protected abstract EditText getPasswordEditText();
    protected abstract EditText getPasswordConfirmEditText();
    protected abstract EditText getAccountIdentifierEditText();
    protected abstract TextView getAccountIdentifierTextView();
    protected abstract int getPasswordWarningId();
    protected abstract int getConfirmPasswordWarningId();
    protected abstract int getEmailWarningId();
    protected abstract int getNoAccountWarningId();
    protected abstract int getPINMin();
    protected abstract int getPINMax();


    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and so
     * on.  This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured.
     *
     * @param savedInstanceState May contain the previous state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check intent action
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            
            // A null intent, or an action matching none of these, leaves both flags at false, the
            // same result as the plain password action.
            if ("com.renratro.android.intent.email.password".equals(action)) {
                mUsesEmail = true;
            } else if ("com.renratro.android.intent.phone.password".equals(action)){    
                mUsesPhoneNumber = true;
            } else if ("com.renratro.android.intent.password".equals(action)) {
                mUsesEmail = false;
                mUsesPhoneNumber = false;
            }
        }
        
        // get controls
        mAccountIdentifierEditText = getAccountIdentifierEditText();
        mPasswordEditText = getPasswordEditText();
        mPasswordConfirmEditText = getPasswordConfirmEditText();
        mEnterPhoneNumberTextView = getAccountIdentifierTextView();
        
        // set phone number
        String phoneNumber = mAppPrefs.getPhoneNumber();

        // hide account identifier (phone number or email) unless:
        // 1) phone number wasn't found
        // 2) coming from email or phone security
        if (mAccountIdentifierEditText != null && !mUsesPhoneNumber && !mUsesEmail) {
            mAccountIdentifierEditText.setVisibility(View.GONE);
            if (mEnterPhoneNumberTextView != null)
                mEnterPhoneNumberTextView.setVisibility(View.GONE);
            
            s_logger.debug("Setting phoneNumber: " + phoneNumber );

            if (phoneNumber ==null) {

                mAccountIdentifierEditText.setVisibility(View.VISIBLE);

                if (mEnterPhoneNumberTextView != null)
                    mEnterPhoneNumberTextView.setVisibility(View.VISIBLE);
            }
        }
        
        // Prefilled only in phone mode, and only with a stored number that PhoneNumberUtils
        // accepts; it is shown through the overridable formatter, and focus then moves to the PIN
        // field.
        if ((mUsesPhoneNumber) && phoneNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            mAccountIdentifierEditText.setText(getFormattedPhoneNumber(phoneNumber));
            // set focus to PIN (password) field
            mPasswordEditText.requestFocus();
        }
        
        if (mNewUser)
            setupViewForNewUser();
        else
            setupViewForReturnUser();
    }

    /**
     * Called from onCreate to set up the view, if this is a new user.
     */
    protected void setupViewForNewUser(){
    }

    /**
     * Called from onCreate to set up the view, if this is a returning user.
     */
    protected void setupViewForReturnUser(){
    }


    /**
     * Validates the account identifier and password fields and saves the
     * password in the AppPrefs when they are valid.
     * @return returns true if the fields are valid
     */
    @Override
    protected boolean formValidated(){
        String accountIdentifier = null;
        String password = null;
        String passwordConfirm = null;
        boolean validated = false;
        
        if (mAccountIdentifierEditText != null) {
            accountIdentifier = mAccountIdentifierEditText.getText().toString();
            // In phone mode every non-digit is stripped, so "(555) 123-4567" becomes "5551234567".
            if (mUsesPhoneNumber)
                accountIdentifier = accountIdentifier.replaceAll("[^\\d]", "");
        }
 
        if (mPasswordEditText != null)
            password = mPasswordEditText.getText().toString();
        
        if (mPasswordConfirmEditText != null)
            passwordConfirm = mPasswordConfirmEditText.getText().toString();

        // Phone mode needs exactly 10 digits after stripping; "+1 555 123 4567" becomes
        // "15551234567", which is 11 digits and is rejected.
        if (mUsesPhoneNumber && ((accountIdentifier == null) || ("".equals(accountIdentifier)) || (accountIdentifier.length() != 10))) {
            Toaster.showToast(getApplicationContext(), getNoAccountWarningId());
        } else if (!mUsesPhoneNumber && mUsesEmail && !StringUtil.isEmailValid(accountIdentifier)) {
            Toaster.showToast(getApplicationContext(), getEmailWarningId());
        } else if (mPasswordConfirmEditText != null && !password.equals(passwordConfirm)) {
            Toaster.showToast(getApplicationContext(), getConfirmPasswordWarningId());
            mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
        } else if ((password.length() < getPINMin()) || (password.length() > getPINMax())) {
            Toaster.showToast(getApplicationContext(), getPasswordWarningId());
            mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
        } else {
            validated = true;
            if (usesEmailAsAccountIdentifier()) {
                // The token is Md5Util's hash of the literal prefix followed by the identifier;
                // the stored account identifier then comes from the email in prefs, not from the
                // typed text.
                String handshakeToken = Md5Util.generateMd5HashString( ("socks" + accountIdentifier).getBytes() );
                s_logger.debug("Generated HandshakeToken");
                mAppPrefs.setHandshakeToken(handshakeToken);
                mAppPrefs.setAccountIdentifier(mAppPrefs.getEmail());
            } else if (accountIdentifier != null)
                MyApplicationFlowActivity.addOptionalParameter("email-address", accountIdentifier);
            
            // The password is stored only after every check has passed.
            mAppPrefs.setPassword(password);
        }
        
        return validated;
    }

    /**
     * Clears the entry fields and the stored password.
     */
    @Override
    protected void clearFields(){
        if (mPasswordEditText != null)
            mPasswordEditText.setText("");
        if (mPasswordConfirmEditText != null)
            mPasswordConfirmEditText.setText("");
        
        // The stored password is cleared as well, not just the visible fields.
        mAppPrefs.setPassword(null);
    }
    
    /**
     * Handles messages sent using this class' handler
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage (Message m) {
            switch (m.what) {
                case MESSAGE_AUTH_ERROR_CLEAR_PASS:
                    if (mPasswordEditText != null)
                        mPasswordEditText.setText("");
                    if (mPasswordConfirmEditText != null)
                        mPasswordConfirmEditText.setText("");
                default:
                    break;
            }
        }
    };
    
    /**
     * Defaults to false, so the handshake-token branch in formValidated runs only when a subclass
     * overrides this.
     */
    protected boolean usesEmailAsAccountIdentifier() {
        return false;
    }
    
    /**
     * Hook used when prefilling the phone number; the default returns it unchanged.
     */
    protected String getFormattedPhoneNumber(String phoneNumber) {
        return phoneNumber;
    }
}
