/*
 * Collects the account email for a setup flow and reports back to a flow component through a
 * Messenger passed as the handler extra. The field is prefilled from stored preferences or the
 * device's accounts. Next validates the address, stores it with a derived MD5 handshake token, and
 * then either posts a forward transition or starts a subclass-supplied login task with a progress
 * dialog. Back, the back button and a completion message from the login task all take one path:
 * post a backward transition, set a cancel result and finish.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.common.util.AccountsUtil;
import com.renratro.android.util.Md5Util;
import com.renratro.android.util.StringUtil;
import com.renratro.android.widget.Toaster;

public abstract class BaseEmailActivity extends Activity {

	private static final String TAG = BaseEmailActivity.class.getSimpleName();
	private EditText mEmailEditText;
	private Button mNextButton;
	private Button mBackButton;
	private AppPrefs mPref;
	private Messenger mAppFlowMessenger;

	/**
	 * Fallback for older platforms: reads the first non-null _sync_account from the contacts
	 * groups provider. Returns an empty string when there is none or the query throws.
	 */
	public String getValidGMailIDLegacy() {

		String email;
		Cursor c;
		try {
			c = getContentResolver().query(Contacts.Groups.CONTENT_URI,
					new String[] { "_sync_account" },
					"_sync_account" + " IS NOT NULL", null, null);
			email = c.moveToFirst() ? c.getString(0) : "";
			c.close();
		} catch (Exception e) {
			email = "";
		}
		return email;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Resize mode keeps the email field and buttons visible above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(getLayout());

		Log.d(TAG, "Parent activity: " + getCallingActivity());

		Intent i = getIntent();
		mAppFlowMessenger = i.getParcelableExtra("handler");

		mPref = new AppPrefs(this);
		mEmailEditText = getEmailEditText();
 	
		mBackButton = getBackButton();
		mNextButton = getNextButton();
	
		String email;
		email = mPref.getAccountIdentifier();
		// A stored identifier is used only if it still passes the email check. Otherwise the
		// lookup depends on the platform level, with level 5 and above using AccountsUtil.
		if (email != null && StringUtil.isEmailValid(email)) {
			mEmailEditText.setText(email);
		} else {
			if (AppState.getSDKVersion() >= 5) {
				mEmailEditText.setText(AccountsUtil.getValidGMailID(
						getApplicationContext(),
						mPref.getGMailAccountType()));
			} else {
				mEmailEditText.setText(getValidGMailIDLegacy());
			}
		}

		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reuses the back-key handling so the button and the hardware key behave the same.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = mEmailEditText.getText().toString();

				if (StringUtil.isEmailValid(email)) {
					// The token is the MD5 hash of a fixed prefix joined to the email, so the same
					// email always yields the same token.
					String handshakeToken = Md5Util
							.generateMd5HashString(("socks" + email)
									.getBytes());
					mPref.setAccountIdentifier(email);
					mPref.setEmail(email);
					mPref.setHandshakeToken(handshakeToken);
					// When the flow marks a special transition screen, login is skipped and the
					// flow component receives this activity as obj to decide the next step.
					if (BaseApplicationFlowActivity.getSpecialTransitionScreen()) {
						Message m = new Message();
						m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
						m.obj = BaseEmailActivity.this;

						try {
							mAppFlowMessenger.send(m);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						login();					
					}					
				} else {
					Toaster.showToast(getApplicationContext(), getEmailWarningId());
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		switch (requestCode) {
		// A 2000 response from the password or security screen is passed up unchanged with its
		// data, and this screen closes. Other responses leave it open.
		case BaseApplicationFlowActivity.REQUEST_PASSWORD:
		case BaseApplicationFlowActivity.REQUEST_SECURITY:
			switch (responseCode) {
			case 2000:
				setResult(2000, data);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Message m = new Message();
			m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
			try {
				mAppFlowMessenger.send(m);
			} catch (RemoteException re) {
				re.printStackTrace();
			} finally {
				setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
				finish();
			}
			result = true;
		}
		return result;

	}

	protected void login() {
		// Shows a horizontal dialog with a maximum of 100 and hands it to the subclass's task,
		// which reports back through mHandler.
		ProgressDialog progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getProgressTitle());
		progressDialog.setMessage(getProgressTitle());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.show();

		BaseLoginTask loginTask = getLoginTask(this, progressDialog);		
		loginTask.setHandler(mHandler);
		loginTask.execute();		
	}
	
	/**
	 * Built on the thread that constructs the activity, the main thread, so handleMessage runs
	 * there. A message with what 1000 from the login task leaves through the back-key path, which
	 * posts the backward transition and finishes.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1000:
				setResult(2001);
				onKeyDown(KeyEvent.KEYCODE_BACK,
						new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_BACK));
			}
		}
	};


	protected abstract int getLayout();
	protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);
	protected abstract int getEmailWarningId();
	protected abstract String getProgressTitle();
	protected abstract EditText getEmailEditText();
	protected abstract Button getBackButton();
	protected abstract Button getNextButton();
}
