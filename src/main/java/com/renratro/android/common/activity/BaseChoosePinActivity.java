/*
 * Collects a new PIN, together with either a 10-character account ID or an email depending on
 * intent extras, and checks them. It saves the credentials to AppPrefs and then moves on by one of
 * three paths: the subclass's next activity, a login task with a progress dialog, or a forward
 * message to the app-flow Messenger. That Messenger arrives in the "handler" extra, and the back
 * key sends it a backward message and finishes with a failure result. onCreate reads the extras
 * before building the view because the flags decide which fields are shown and pre-filled.
 * mHandler clears the PIN fields after validation errors and failed child results.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.common.util.AccountsUtil;
import com.renratro.android.util.Md5Util;
import com.renratro.android.util.StringUtil;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseChoosePinActivity extends Activity
{	
	/**
	 * Both buttons get their own instance, and onClick tells them apart by view id.
	 */
	private class ChoosePinOnClickListener implements View.OnClickListener
	{
		/**
		 * This activity is handed to getLoginTask.
		 */
		private final BaseChoosePinActivity f_activity;
		
		public ChoosePinOnClickListener(BaseChoosePinActivity activity)
		{
			f_activity = activity;
		}
		
		public void onClick(View view)
		{
			int id = view.getId();
			if (id == getOkButtonId())
			{
				String passwordInput = mPasswordEditText.getText().toString();
				
				String email = null;
				if (mPhoneNumberEditText != null)
				{
					email = mPhoneNumberEditText.getText().toString();
				}
				
				// The local named email holds the account ID in this mode. Exactly 10 characters
				// are required, so a 9-character entry is rejected, and the content itself is not
				// checked.
				if (mUsesAccountId && (email == null || "".equals(email) || email.length() != 10))
				{
					Toaster.showToast(getApplicationContext(), getNoAccountWarningId());
				}
				else if (!mUsesAccountId && mUsesEmail && !StringUtil.isEmailValid(email))
				{
					Toaster.showToast(getApplicationContext(), getEmailWarningId());
				}
				else if (mConfirmPasswordEditText != null && !passwordInput.equals(mConfirmPasswordEditText.getText().toString()))
				{
					Toaster.showToast(getApplicationContext(), getConfirmPasswordWarningId());
					// Clearing happens through a handler message, which empties both PIN fields.
					mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
				}
				else if (passwordInput.length() < getPINMin() || passwordInput.length() > getPINMax())
				{
					s_logger.info("Invalid PIN chosen");
					Toaster.showToast(getApplicationContext(), getPasswordWarningId());
					mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
				}
				else
				{
					if (mUsesEmail)
					{
						// A subclass identifier is preferred, and the entered email is the
						// fallback. The token is the MD5 of the literal prefix plus the
						// identifier, encoded with the platform default charset.
						String accountIdentifier = getAccountIdentifier();
						// If there's not an accountIdentifier, then use the email.
						if (accountIdentifier == null)
						{
							accountIdentifier = email;
						}
						String unhashedHandshakeToken = "socks" + accountIdentifier;
						String handshakeToken = Md5Util.generateMd5HashString(unhashedHandshakeToken.getBytes());
						s_logger.debug("Generated HandshakeToken");
						mAppPrefs.setAccountIdentifier(accountIdentifier);
						mAppPrefs.setHandshakeToken(handshakeToken);
						mAppPrefs.setEmail(email);
					}
					else if (mUsesAccountId)
					{
						// In account-ID mode the entered text is stored as the phone number.
						mAppPrefs.setPhoneNumber(email);
					}
					// The PIN is stored as typed in every mode, before any next step runs.
					mAppPrefs.setPassword(passwordInput);
					
					// The base startNextActivity does nothing, so a subclass that returns a next
					// activity must override it.
					if (getNextActivity() != null) {
						startNextActivity();
					} else if(!BaseApplicationFlowActivity.getSpecialTransitionScreen()) {
						// The dialog is determinate, running 0 to 100. The task gets mHandler so
						// it can post messages back to this screen.
						ProgressDialog progressDialog = new ProgressDialog(BaseChoosePinActivity.this);
						progressDialog.setIndeterminate(false);
						progressDialog.setCancelable(false);
						progressDialog.setTitle(getProgressTitle());
						progressDialog.setMessage(getProgressMessage());
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMax(100);
						progressDialog.show();
						
						BaseLoginTask loginTask = getLoginTask(f_activity, progressDialog);
						loginTask.setHandler(mHandler);
						loginTask.execute();
					} else {
						// Notify the app flow messenger that a PIN was chosen
						Message m = new Message();
						m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
						// The activity itself goes along as obj so the flow controller knows which
						// screen finished.
						m.obj = BaseChoosePinActivity.this;
						try {
							mAppFlowMessenger.send(m);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else if (id == getBackButtonId())
			{
				// The back button reuses the back-key handling through a synthetic key event.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}
	}
	
	public static final int REQUEST_CODE_LOGIN = 1000;

	/**
	 * This equals REQUEST_CODE_LOGIN (1000) and is used only as a Handler message code.
	 */
	public static final int MESSAGE_AUTH_ERROR_CLEAR_PASS = REQUEST_CODE_LOGIN;

	public static final String EXTRA_USES_EMAIL = "usesEmail";
	public static final String EXTRA_NEW_USER = "newUser";
	public static final String EXTRA_NEXT_SCREEN = "nextScreen";
	public static final String EXTRA_USES_ACCOUNTID = "usesAccountId";
	
	/**
	 * These result codes reach the caller through setResult. SUCCESS is passed up from child
	 * screens, and FAILED is set when backing out through the flow messenger.
	 */
	public static final int RESULT_CODE_CHOOSE_PIN_SUCCESS = 2000;
	public static final int RESULT_CODE_CHOOSE_PIN_FAILED = 2001;
	
	private static final String TAG = BaseChoosePinActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseChoosePinActivity.class);
	
	/**
	 * This is taken from the "handler" extra and is null when that extra is absent.
	 */
	private Messenger mAppFlowMessenger;
	
	private Button mOkButton;
	
	private Button mBackButton;
	
	private EditText mPhoneNumberEditText;
	
	private EditText mConfirmPasswordEditText;
	
	private TextView mEnterPhoneNumberTextView;
	
	private EditText mPasswordEditText;
	
	/**
	 * These defaults apply only when there is no intent. Otherwise onCreate overwrites them with
	 * extras that use the same defaults.
	 */
	protected boolean mUsesEmail = false;
	
	protected boolean mNewUser = true;
	
	protected String mNextScreen = null;
	
	protected boolean mUsesAccountId = false;
	
	protected AppPrefs mAppPrefs = null;
	
	protected abstract int getLayout();
	
	protected abstract EditText getPasswordEditText();
	
	protected abstract EditText getConfirmPasswordEditText();
	
	protected abstract Button getOkButton();
	
	protected abstract Button getBackButton();	
	
	protected abstract int getOkButtonId();
	
	protected abstract int getBackButtonId();
	
	protected abstract EditText getPhonenumberEditText();
	
	protected abstract TextView getPhonenumberTextView();
	
	protected abstract int getPINMin();
	
	protected abstract int getPINMax();
	
	protected abstract String getProgressTitle();
	
	protected abstract String getProgressMessage();
	
	protected abstract int getPasswordWarningId();
	
	protected abstract int getNoAccountWarningId();
	
	protected abstract int getEmailWarningId();
	
	protected abstract int getConfirmPasswordWarningId();
	
	protected abstract Class<?> getNextActivity();
	
	protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);
	
	protected void startNextActivity(){}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Process intent extras.
		Intent intent = getIntent();
		if (intent != null)
		{
			// The defaults are: email off, new user on, account ID off.
			mUsesEmail = intent.getBooleanExtra(EXTRA_USES_EMAIL, false);
			mNewUser = intent.getBooleanExtra(EXTRA_NEW_USER, true);
			mNextScreen = intent.getStringExtra(EXTRA_NEXT_SCREEN);
			mUsesAccountId = intent.getBooleanExtra(EXTRA_USES_ACCOUNTID, false);
			mAppFlowMessenger = intent.getParcelableExtra("handler");
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the view content.
		setContentView(getLayout());
		
		Log.d(TAG, "Parent activity: " + getCallingActivity());
		
		mAppPrefs = new AppPrefs(getApplicationContext());
		
		mOkButton = getOkButton();
		mBackButton = getBackButton();
		mPhoneNumberEditText = getPhonenumberEditText();
		mPasswordEditText = getPasswordEditText();
		mConfirmPasswordEditText = getConfirmPasswordEditText();
		mEnterPhoneNumberTextView = getPhonenumberTextView();
		String phoneNumber = mAppPrefs.getPhoneNumber();
		
		// In email mode the field is pre-filled with a device account from AccountsUtil.
		if (mUsesEmail && mPhoneNumberEditText != null)
		{
			mPhoneNumberEditText.setText(AccountsUtil.getValidGMailID(getApplicationContext(), mAppPrefs.getGMailAccountType()));
		}
		
		
		// In plain PIN mode the identifier field is hidden unless no phone number is stored yet,
		// in which case it stays visible.
		if(!mUsesAccountId && !mUsesEmail && mPhoneNumberEditText != null)
		{
			mPhoneNumberEditText.setVisibility(View.GONE);
			mEnterPhoneNumberTextView.setVisibility(View.GONE);
			s_logger.debug("Setting phoneNumber: "+phoneNumber);
			if (phoneNumber == null)
			{
				mPhoneNumberEditText.setVisibility(View.VISIBLE);
				mEnterPhoneNumberTextView.setVisibility(View.VISIBLE);
			}
		}

		// A stored number is pre-filled only if isGlobalPhoneNumber accepts it, and focus then
		// moves straight to the PIN field.
		if (mUsesAccountId && phoneNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber))
		{
			mPhoneNumberEditText.setText(phoneNumber);
			mPasswordEditText.requestFocus();
		}
			
		if (mOkButton != null)
		{
			mOkButton.setOnClickListener(new ChoosePinOnClickListener(this));
		}
		
		if (mBackButton != null)
		{
			mBackButton.setOnClickListener(new ChoosePinOnClickListener(this));
		}
		
		if (mNewUser)
		{
			setupViewForNewUser();
		}
		else
		{
			setupViewForReturnUser();
		}
	}

	/**
	 * Only REQUEST_SECURITY and REQUEST_TANDC are handled. Success is passed up with its data and
	 * closes this screen. Failure clears the PIN fields and keeps the screen open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		case BaseApplicationFlowActivity.REQUEST_SECURITY:
		case BaseApplicationFlowActivity.REQUEST_TANDC:
			switch (resultCode)
			{			
				case RESULT_CODE_CHOOSE_PIN_SUCCESS:
					// Pass result straight back up.
					setResult(RESULT_CODE_CHOOSE_PIN_SUCCESS, data);
					finish();
					break;
					
				case RESULT_CODE_CHOOSE_PIN_FAILED:
					mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
					break;
			}
			break;
			
		default:
			break;
		}
	}

	protected void setupViewForReturnUser()
	{
		// Subclass may override.
		
	}
	
	protected void setupViewForNewUser()
	{
		// Subclass may override.
	}

	protected String getAccountIdentifier()
	{
		return null;
	}

	/**
	 * With a messenger, back sends a backward transition and always sets FAILED and finishes, even
	 * if send throws, because of the finally block. Without a messenger, it finishes without a
	 * result. Other keys return false and are not passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    	{
    		boolean result = false;
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (mAppFlowMessenger != null){				
				Message m = new Message();		
				// Tell the app flow messenger that back was pressed
				m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
				try {
					mAppFlowMessenger.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}finally{
					setResult(RESULT_CODE_CHOOSE_PIN_FAILED);
					finish();
				}
			} else {
				finish();				
			}
			result = true;
		}
		return result;
    	}

	/**
	 * The handler is bound to the thread that creates the activity. Only
	 * MESSAGE_AUTH_ERROR_CLEAR_PASS is acted on, and each PIN field is cleared only if it exists.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message m)
		{
			int what = m.what;
			switch(what)
			{
			case MESSAGE_AUTH_ERROR_CLEAR_PASS:
				if (mPasswordEditText != null)
				{
					mPasswordEditText.setText("");
				}
				if (mConfirmPasswordEditText != null)
				{
					mConfirmPasswordEditText.setText("");
				}
				break;

			default:
				break;
			}
		}
	};
}
