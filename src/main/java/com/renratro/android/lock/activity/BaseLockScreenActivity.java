/*
 * Presents a full-screen lock that accepts a password, and optionally a phone number, then clears
 * the lock state and starts follow-up services and screens once the input matches. Subclasses
 * supply the layout, views, strings and component classes through the abstract getters, and
 * _onCreate binds them. Button clicks, preference changes and the background check post message
 * codes to mHandler, which shows or dismisses the progress dialog and calls unlock, invalid or the
 * lock-screen enable path on the UI thread. Remaining attempts are held in a static counter
 * mirrored into AppPrefs, and lock status and content are published through BaseLockService static
 * setters as the screen resumes, pauses, fails or unlocks.
 */
package com.renratro.android.lock.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.lock.service.BaseLockService;
import com.renratro.android.locl.util.AlarmUtil;
import com.renratro.android.util.ExceptionUtil;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.widget.Toaster;

import java.io.UnsupportedEncodingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLockScreenActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String ACTION_DIAL = "com.android.phone.EmergencyDialer.DIAL";
	/**
	 * Message codes posted to mHandler; each maps to one UI action in handleMessage.
	 */
	private static final int AUTH_STARTED = 1;
	private static final int AUTH_SUCCESS = 2;
	private static final int AUTH_FAILED = 3;
	private static final int UPDATE_CONTACTINFO = 4;
	private static final int ENABLE_LOCKSCREEN = 5;
	private static final int EMPTY_PIN_ERROR = 6;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog turns it into the progress
	 * dialog.
	 */
	private static final int DIALOG_IN_PROGRESS = 1002;

	/**
	 * Set in unlock when the restore service is started; it then suppresses the sync service and
	 * is passed on to the finished activity as an extra.
	 */
	protected boolean mRestoreOption = false;

	private EditText mPasswordEditText;
	private EditText mPhoneNumberEditText;
	private Intent mService;
	private Button mEmergencyCallButton;
	private Button mUnlockButton;
	private Button mCallCareButton;
	private TextView mInstructionTextView;
	private TextView mPhoneLockLabelView;
	private TextView mUnLockWarningTextView;
	private TextView mVisitSiteInfo;
	protected AppPrefs mAppPrefs;
	private View mUnLockWarning;

	/**
	 * Static, so a recreated instance sees the same count; failures decrement it before invalid
	 * persists it through disableLockScreen.
	 */
	protected static int mAttemptsLeft;
	private CheckPasswordTask mCheckPasswordTask;
	/**
	 * Holds the dialog last built by onCreateDialog, so the handler dismisses only a dialog that
	 * is actually showing, since dismissDialog throws for an id never shown.
	 */
	private Dialog mDialog;

	private static final Logger s_logger = LoggerFactory.getLogger(BaseLockScreenActivity.class);

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish has been called are dropped, so no dialog or view
			// is touched on a closing activity.
			if (!isFinishing()) {
				switch (msg.what) {
				case AUTH_STARTED:
					showDialog(DIALOG_IN_PROGRESS);
					break;
				case AUTH_SUCCESS:
					if ((mDialog != null) && mDialog.isShowing()) {
						dismissDialog(DIALOG_IN_PROGRESS);
					}
					// A successful unlock restores the stored attempt count to the maximum for the
					// next lock.
					mAppPrefs.setNoOfpasswordUnlockAttempt(mAppPrefs
							.getMaxUnlockAttempt());
					unlock();
					break;
				case AUTH_FAILED:
					if ((mDialog != null) && mDialog.isShowing()) {
						dismissDialog(DIALOG_IN_PROGRESS);
					}
					invalid();
					break;
				case UPDATE_CONTACTINFO:
					updateContactInfo();
					break;
				case ENABLE_LOCKSCREEN:
					enableLockScreen();
					break;
				case EMPTY_PIN_ERROR:
					blankErrorMessage();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Any runtime failure during setup records a failed lock status with the stack trace on
	 * BaseLockService and is then rethrown; customizeUI runs only after the views are bound.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_onCreate(savedInstanceState);
			customizeUI();
		} catch (RuntimeException e) {
			BaseLockService.setLockStatus(SmsUtil.STATUS_FAILED);
			BaseLockService.setLockContent("Failed to activate screen: "
					+ ExceptionUtil.getStackTraceAsString(e));
			throw e;
		}
	}

	/**
	 * A hook for sub-classes to customize their UI
	 */
	protected void customizeUI() {
		// empty implementation
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		// This action unlocks without any password check; it relies on _onCreate having already
		// set mAppPrefs and mService.
		if ("com.renratro.android.intent.unlock".equals(action)) {
			unlock();
		}
	}
 
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_IN_PROGRESS:
			ret = getProgressDialog();
			break;
		}
		// Remembered so the handler can test isShowing before dismissing.
		mDialog = ret;
		return ret;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands a running check to the recreated instance, which picks it up in _onCreate; null
		// when no check is pending.
		return mCheckPasswordTask;
	}

	protected Dialog getProgressDialog() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getProgressMessage());
		pd.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while a check is running.
		pd.setCancelable(false);
		return pd;
	}

	protected abstract int getLayout();

	protected abstract String getProgressMessage();

	protected abstract Class<?> getLockService();

	protected abstract TextView getTextView();

	protected abstract int getMessage();

	protected abstract EditText getPassword();

	protected abstract EditText getPhoneNumber();

	protected abstract Button getOkButton();

	protected abstract Button getEmergencyButton();

	protected abstract Button getCallCareButton();

	protected abstract int getIncorrectLogin();

	protected abstract int getBlankErrorMessage();

	protected abstract Class<?> getSoundAlarmActivity();

	protected abstract Class<?> getRestoreService();

	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract Class<?> getFinishedActivity();

	protected abstract String getFinishedActivityMessage();

	protected abstract String getFinishedActivityTitle();

	protected abstract Class<?> getAlarmReceiverClass();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract TextView getPhoneLockLabelView();

	protected abstract View getUnLockWarningViewGroup();

	protected abstract TextView getUnLockWarningTextView();

	protected abstract int getUnlockNoOfAttemptWarning();

	protected abstract TextView getVisitSiteInfoTextView();

	protected abstract String getVisitSiteInfoString();

	protected abstract String getPhoneUnlockHelpString();

	protected abstract boolean storingRecentEventsEnabled();

	protected abstract String getUnlockRecentEventString();

	protected abstract String getWipeRecentEventString();

	protected abstract String getWipeAndUnlockRecentEventString();

	/**
	 * Hook, false by default; when true, a local mismatch is sent to the account module through
	 * CheckPasswordTask instead of costing an attempt.
	 */
	protected boolean doNewPasswordCheck() {
		return false;
	}
	
	/**
	 * Hook, false by default; when true, the typed password is salted and hashed before it is
	 * compared with the stored value.
	 */
	public boolean doPasswordDigestCheck() {
		return false;
	}

	private void _onCreate(Bundle savedInstanceState) {
		setContentView(getLayout());

		mAppPrefs = new AppPrefs(this);
		mUnlockButton = getOkButton();
		mEmergencyCallButton = getEmergencyButton();
		mCallCareButton = getCallCareButton();
		mInstructionTextView = getTextView();
		mPasswordEditText = getPassword();
		mPhoneNumberEditText = getPhoneNumber();
		mPhoneLockLabelView = getPhoneLockLabelView();
		mUnLockWarningTextView = getUnLockWarningTextView();
		mVisitSiteInfo = getVisitSiteInfoTextView();
		mUnLockWarning = getUnLockWarningViewGroup();
		// Attempt count persisted by an earlier instance, so a restart does not reset the
		// remaining tries.
		mAttemptsLeft = mAppPrefs.getNoOfpasswordUnlockAttempt();

		// With the account lock feature on, a full count such as 5 of 5 shows the normal entry
		// screen, while 3 of 5 shows the warning, and 0 hides the entry views entirely.
		if (mAppPrefs.getAccountLockFeature()) {
			if (mAttemptsLeft == mAppPrefs.getMaxUnlockAttempt()) {
				enableLockScreen();
			} else {
				disableLockScreen();
			}
		}

		// After a configuration change the pending check is re-pointed at this instance, so
		// onPostExecute posts to the new handler, and the progress dialog is shown again because
		// the new instance starts without one.
		mCheckPasswordTask = (CheckPasswordTask) getLastNonConfigurationInstance();
		if (mCheckPasswordTask != null) {
			mCheckPasswordTask.mActivity = this;
			showDialog(DIALOG_IN_PROGRESS);
		}

		// Registered here and unregistered in onDestroy, so password and email changes reach this
		// screen while it exists.
		mAppPrefs.registerOnSharedPreferenceChangeListener(this);
		mService = new Intent(this, getLockService());

		mUnlockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = mPasswordEditText.getText().toString();
				String phoneNumber = null;
				// The phone number field is optional; a null number skips every phone check below.
				if(mPhoneNumberEditText == null){
					phoneNumber = null;
				}else{
					phoneNumber = mPhoneNumberEditText.getText().toString();
				}
				String originalPassword = mAppPrefs.getPassword();
				if (doPasswordDigestCheck()) {
					try {
						// The stored value is a 16-character salt followed by a hash, so the input
						// becomes salt plus SHA-256 of salt plus input and can be compared to the
						// stored string directly; blank input is left unhashed so the blank check
						// below still catches it.
						if (!password.trim().equals("")) {
							// the stored password starts with a 16 character salt;
							// take it off and use it as salt
							String base64Salt = originalPassword.substring(0, 16);
							// prepend hash string with the base64Salt
							password = base64Salt
									+ SHA256Util
											.generateSHA256HashString((base64Salt + password)
													.getBytes("UTF-8"));
						}
					} catch (UnsupportedEncodingException e) {
						s_logger.error("Failed to find package info", e);
					}
				}

				// Blank input is rejected first and does not consume an attempt.
				if (password.trim().equals("")) {
					mHandler.sendEmptyMessage(EMPTY_PIN_ERROR);
				} else {
					// An empty or mismatched phone number fails here without decrementing
					// mAttemptsLeft.
					if (phoneNumber != null && phoneNumber.trim().equals("")) {
						mHandler.sendEmptyMessage(AUTH_FAILED);
					} else {
						if (phoneNumber != null && !phoneNumber.trim().equals(
								mAppPrefs.getPhoneNumber())) {
							mHandler.sendEmptyMessage(AUTH_FAILED);
						} else {
							// Success needs the trimmed input, hashed or not, to equal the stored
							// password exactly.
							if (password.trim().equals(originalPassword)
									&& (phoneNumber == null ||
											phoneNumber.trim().equals(mAppPrefs
											.getPhoneNumber()))) {
								mHandler.sendEmptyMessage(AUTH_SUCCESS);
							} else {
								// A new task starts only when none is running, so repeated taps
								// while a check is pending are ignored.
								if (doNewPasswordCheck()) {
									if (mCheckPasswordTask == null) {
										mCheckPasswordTask = new CheckPasswordTask();
										mCheckPasswordTask.execute(password);
									}
								} else {
									mAttemptsLeft--;
									mHandler.sendEmptyMessage(AUTH_FAILED);
								}
							}
						}
					}
				}
			}
		});

		// Opens the emergency dialer in its own task and keeps it out of the recents list.
		if (mEmergencyCallButton != null) {
			mEmergencyCallButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ACTION_DIAL);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
				}
			});
		}

		if (mCallCareButton != null) {
			mCallCareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// ACTION_CALL places the call straight to the number from preferences; any
						// exception is swallowed, so a failure leaves the button doing nothing.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:"
								+ mAppPrefs.getCallCare()));
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			});
		}

		// Consuming the long click blocks the text selection and paste menu on the password field.
		mPasswordEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// return true means no operations can be carried
				return true;
			}
		});

		// The instruction resource is formatted with the account email; updateContactInfo repeats
		// this when the email preference changes.
		mInstructionTextView.setText(getString(getMessage(),
				mAppPrefs.getEmail()));
	}

	/**
	 * Handle change preference notification.
	 * 
	 * @param sharedPreferences
	 *            The {@link android.content.SharedPreferences} that received
	 *            the change.
	 * @param key
	 *            The key of the preference that was changed
	 */
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Updates go through mHandler rather than touching views directly from the listener.
		if ("email".equals(key)) {
			mHandler.sendEmptyMessage(UPDATE_CONTACTINFO);
		}
		// A password change resets attempts and re-shows the entry views, but only when the
		// account lock feature is on.
		if (key.trim().equals("password")) {
			if (mAppPrefs.getAccountLockFeature()) {
				mHandler.sendEmptyMessage(ENABLE_LOCKSCREEN);
			}
		}
	}

	/**
	 * The success status and lock=off are set first because queueAck reads them back from
	 * BaseLockService; removing STATE_LOCK before finish means onPause will not restart the lock
	 * service.
	 */
	private void unlock() {
		BaseLockService.setLockStatus(SmsUtil.STATUS_SUCCESS);
		BaseLockService.setLockContent("lock=off");
		if (storingRecentEventsEnabled()) {
			storeUnlockEvent();
		}
		queueAck(SmsUtil.getAckStatus(BaseLockService.getLockStatus()),
				BaseLockService.getLockContent());

		// Clear the state
		mAppPrefs.removeAppState(AppConstants.STATE_LOCK);
		// clear the boot lock receiver
		AppState.disableComponent(getApplicationContext(),
				getBootLockReceiver().getName());

		stopService(mService);

		s_logger.debug("App state is :" + mAppPrefs.getAppState());

		// When the STATE_WIPE bit is set and a restore service exists, restore is started and
		// mRestoreOption is set, which skips the sync service below.
		if (getRestoreService() != null && ((AppConstants.STATE_WIPE & mAppPrefs.getAppState()) == AppConstants.STATE_WIPE)) {
			Intent i = new Intent(getApplicationContext(), getRestoreService());
			startService(i);
			mRestoreOption = true;
		}
		
		if (!mRestoreOption && getPropertyExchangeSyncService() != null) {
			Intent in = new Intent(getApplicationContext(),
					getPropertyExchangeSyncService());
			// A partial wake lock is acquired under this name before the sync service starts; it
			// is not released in this class.
			AppState.acquireLock(getApplicationContext(),
					"com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
			startService(in);

		}

		AlarmUtil.cancelLockAlarm(getApplicationContext(),
				getAlarmReceiverClass());

		// With the STATE_ALARM bit set, the sound-alarm activity replaces the finished activity.
		if ((mAppPrefs.getAppState() & AppConstants.STATE_ALARM) == AppConstants.STATE_ALARM) {
			Intent i = new Intent(this, getSoundAlarmActivity());
			startActivity(i);
		} else {
			if (getFinishedActivity() != null) {
				Intent i = new Intent(getApplicationContext(),
						getFinishedActivity());

				if (getFinishedActivityMessage() != null) {
					i.putExtra("com.renratro.android.extra.message.message",
							getFinishedActivityMessage());
				}
				if (getFinishedActivityTitle() != null) {
					i.putExtra("com.renratro.android.extra.title.message",
							getFinishedActivityTitle());
				}
				// Tells the finished activity whether a restore was started.
				i.putExtra("com.renratro.android.extra.show.restore.option",
						mRestoreOption);
				startActivity(i);
			}
		}
		// The lock screen always closes after an unlock, whichever follow-up was launched.
		finish();
	}

	/**
	 * If the last recovery event is the wipe event, it becomes the combined wipe-and-unlock event;
	 * any other value, including null, becomes the plain unlock event.
	 */
	private void storeUnlockEvent() {
		AppPrefs prefs = new AppPrefs(this);
		String lastRecoveryEvent = prefs.getLastRecoveryEvent();

		if (lastRecoveryEvent != null
				&& lastRecoveryEvent.equals(getWipeRecentEventString())) {
			prefs.setLastRecoveryEvent(getWipeAndUnlockRecentEventString());
		} else {
			prefs.setLastRecoveryEvent(getUnlockRecentEventString());
		}
	}

	/**
	 * Clears the field and shows the incorrect-login toast; the counter is persisted and the
	 * warning shown only when the account lock feature is on.
	 */
	protected void invalid() {
		mPasswordEditText.setText("");
		Toaster.showToast(this, getIncorrectLogin());
		if (mAppPrefs.getAccountLockFeature())
			disableLockScreen();
	}

	/**
	 * For example, with 2 attempts left the warning is formatted with 2 and 2 is stored; at 0 the
	 * entry views are hidden, the help string is shown, and airplane mode is switched off and
	 * broadcast if it was on.
	 */
	protected void disableLockScreen() {
		mUnLockWarning.setVisibility(View.VISIBLE);
		String warning = getString(getUnlockNoOfAttemptWarning(),
				mAttemptsLeft);
		mUnLockWarningTextView.setText(warning);
		// persist "mAttemptsLeft" to remember no of attempt to unlock phone
		mAppPrefs.setNoOfpasswordUnlockAttempt(mAttemptsLeft);
		// Only an exact 0 hides the entry views.
		if (mAttemptsLeft == 0) {
			mPhoneLockLabelView.setVisibility(View.GONE);
			mUnLockWarning.setVisibility(View.GONE);
			getOkButton().setVisibility(View.GONE);
			mPasswordEditText.setVisibility(View.GONE);
			mVisitSiteInfo.setText(getPhoneUnlockHelpString());
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
				Settings.System.putInt(getApplicationContext()
						.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Every key press is consumed, including home and back, so the switch branches return the same
	 * as the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return true;
	}

	/* Disable call button click event */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key releases, including the call key, are likewise all consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// While the screen is visible the published lock content is lock=on; onPause clears it
		// back to unknown.
		BaseLockService.setLockStatus(SmsUtil.STATUS_SUCCESS);
		BaseLockService.setLockContent("lock=on");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clear the old status
		BaseLockService.setLockStatus(SmsUtil.STATUS_UNKNOWN);
		BaseLockService.setLockContent(null);
		// Start the service if the state is still locked.
		if ((mAppPrefs.getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK) {
			s_logger.debug("Lock screen has been put to background, but still in lock state so start the lock service");
			startService(mService);
		}
	}

	@Override
	public void onDestroy() {
		mAppPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Queues an acknowledgement of type lock; a queue failure is only logged and does not stop the
	 * unlock.
	 */
	protected void queueAck(String status, String dataForMessage) {
		s_logger.debug("Queuing ack to server");
		try {
			SmsUtil.queueAck(getApplicationContext(), "lock", status,
					dataForMessage);
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}
	}

	private void updateContactInfo() {
		mInstructionTextView.setText(getString(getMessage(),
				mAppPrefs.getEmail()));
	}

	/**
	 * Resets both the stored and the static count to the maximum and makes the entry views visible
	 * again.
	 */
	protected void enableLockScreen() {
		if (mAppPrefs.getAccountLockFeature()) {
			mAppPrefs.setNoOfpasswordUnlockAttempt(mAppPrefs
					.getMaxUnlockAttempt());
			mAttemptsLeft = mAppPrefs.getNoOfpasswordUnlockAttempt();
			mPhoneLockLabelView.setVisibility(View.VISIBLE);
			mPasswordEditText.setVisibility(View.VISIBLE);
			getOkButton().setVisibility(View.VISIBLE);
			mVisitSiteInfo.setText(getVisitSiteInfoString());
		}
	}

	private void blankErrorMessage() {
		mPasswordEditText.setText("");
		// A non-positive resource id from the subclass falls back to the incorrect-login message.
		if (getBlankErrorMessage() > 0) {
			Toaster.showToast(this, getBlankErrorMessage());
		} else {
			Toaster.showToast(this, getIncorrectLogin());
		}
	}

	/**
	 * Sends the entered value to the account module as a password change; on success it becomes
	 * the new local password and the screen unlocks.
	 */
	private class CheckPasswordTask extends AsyncTask<String, Void, Void> {

		private boolean mAuthenticated = false;
		// The activity to report to; a new one takes it over after a configuration change
		private BaseLockScreenActivity mActivity = BaseLockScreenActivity.this;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread and shows the progress dialog through the handler.
			mHandler.sendEmptyMessage(AUTH_STARTED);
		}

		@Override
		protected Void doInBackground(String... params) {
			AccountModule accountModule = (AccountModule) ApplicationManager
					.getInstance().retrieveModule(AccountModule.class);

			try {
				accountModule.performChangePassword(null, params[0]);
				// Stored only after performChangePassword returns without a LoginException;
				// mAuthenticated carries the outcome to onPostExecute.
				mAppPrefs.setPassword(params[0]);
				mAuthenticated = true;
			} catch (LoginException e) {
				s_logger.error("Failed to change password", e);
				mAuthenticated = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mAuthenticated) {
				mActivity.mHandler.sendEmptyMessage(AUTH_SUCCESS);
			} else {
				// A failed remote check costs an attempt, reported through mActivity so a
				// recreated screen receives it.
				mAttemptsLeft--;
				mActivity.mHandler.sendEmptyMessage(AUTH_FAILED);
			}

			// Clearing the reference lets the next click start a new check.
			mActivity.mCheckPasswordTask = null;
		}
	}

}
