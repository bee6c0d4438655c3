/*
 * Runs a PIN change: it checks the form fields, then sends the change to the account module on a
 * worker thread and reports the result back on the main thread. Subclasses supply the layout,
 * widgets, length limits, messages and follow-up screens. The click listener checks its conditions
 * in a fixed order and stops at the first failure. Only a fully valid submit creates the progress
 * dialog, posts CHANGE_PIN_STARTED and starts the worker. The worker writes mErrorMessage and
 * posts FINISHED or FAILED to mHandler, which dismisses the dialog and calls handleSuccess or
 * handleFailure.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.util.NetworkUtil;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.widget.Toaster;

import java.io.UnsupportedEncodingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseChangePinActivity extends Activity
{
	/**
	 * These are the message codes that the listener and the worker send to mHandler. They only
	 * need to be distinct from each other.
	 */
	private static final int CHANGE_PIN_STARTED = 1;
	private static final int CHANGE_PIN_FINISHED = 2;
	private static final int CHANGE_PIN_FAILED = 3;
	
	private Dialog progressDialog=null;
	/**
	 * The worker thread sets this from the LoginException message. handleFailure reads it after
	 * CHANGE_PIN_FAILED reaches the handler.
	 */
	private String mErrorMessage;
	
	private static final Logger s_logger = LoggerFactory.getLogger(BaseChangePinActivity.class);
	protected AppPrefs mAppPrefs;
	
	protected abstract int getLayout();
	
	protected abstract Button getOkButton();
	
	protected abstract Button getCancelButton();
	
	protected abstract EditText getOldPasswordEditText();
	
	protected abstract EditText getNewPasswordEditText();
	
	protected abstract EditText getConfirmPasswordEditText();
	
	protected abstract int getPINMax();
	
	protected abstract int getPINMin();
	
	protected abstract String getInvalidPinText();
	
	protected abstract String getSamePinText();
	
	protected abstract String getNoDataNetworkWarning();
	
	protected abstract String getConfirmPasswordWarning();
	
	protected abstract Class<?> getHomeScreenActivityClass();
	
	protected abstract String getInvalidPinLength();
	
	protected abstract String getSuccessMessage();
	
	protected abstract Class<?> getChangePinSuccessActivityClass();
	
	protected abstract Class<?> getErrorScreenActivityClass();
	
	/**
	 * A non-null return replaces the exception message in both branches of handleFailure.
	 */
	protected String getCustomFailedErrorMsg(){
		return null;
	}
	
	
	/**
	 * A new dialog is built for each valid submit. It cannot be cancelled, so the user cannot
	 * dismiss it while the worker is still running.
	 */
	protected Dialog getProgressDialog(){
		ProgressDialog dialog= new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
		
	}

	/**
	 * When this returns true, the new PIN is sent and stored as a random salt followed by the
	 * SHA-256 hash string of salt plus PIN, not as the typed text.
	 */
	public boolean doPasswordDigestCheck() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		
		mAppPrefs = new AppPrefs(this);
		
		Button okButton = getOkButton();
		// The listener comes from an overridable factory, so a subclass can replace the whole
		// validation and submit flow.
		okButton.setOnClickListener(this.getChangePinOnClickListener());
		
		Button cancelButton = getCancelButton();
		// The cancel button is optional. A null return means no cancel handling is set up.
		if(cancelButton != null)
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view)
			{
				finish();
			}
			
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Focus goes back to the old-PIN field every time the screen returns to the foreground.
		if (getOldPasswordEditText() != null)
		{
			getOldPasswordEditText().requestFocus();
		}
	}
	
	/**
	 * The success activity wins over the success message. If both are null, nothing visible
	 * happens and the typed fields are kept.
	 */
	protected void handleSuccess()
	{
		if (getChangePinSuccessActivityClass() != null)
		{
			Intent intent = new Intent(getApplicationContext(), getChangePinSuccessActivityClass());
			startActivity(intent);
			finish();
		}
		else if (getSuccessMessage() != null)
		{
			clearTexts();
			getOldPasswordEditText().requestFocus();
			Toaster.showToast(getApplicationContext(), getSuccessMessage());
		}
	}
	
	private void clearTexts()
	{
		if (getOldPasswordEditText() != null)
		{
			getOldPasswordEditText().setText("");
		}
		if (getNewPasswordEditText() != null)
		{
			getNewPasswordEditText().setText("");
		}
		if (getConfirmPasswordEditText() != null)
		{
			getConfirmPasswordEditText().setText("");
		}
	}
	
	/**
	 * The fields are cleared first. The error screen receives the message in the "ErrorMessage"
	 * extra, and this activity stays open underneath it.
	 */
	protected void handleFailure()
	{
		clearTexts();
		if (getErrorScreenActivityClass() != null)
		{
			Intent intent = new Intent(getApplicationContext(), getErrorScreenActivityClass());
			intent.putExtra("ErrorMessage", getCustomFailedErrorMsg()!=null?getCustomFailedErrorMsg():mErrorMessage);
			startActivity(intent);
		}
		else
		{
			Toaster.showToast(getApplicationContext(), getCustomFailedErrorMsg()!=null?getCustomFailedErrorMsg():mErrorMessage);
		}
	}
	
	protected View.OnClickListener getChangePinOnClickListener()
	{
		return new ChangePinOnClickListener();
	}
	
	/**
	 * The PINs are held in fields so the worker Runnable can read them. newPassword may be
	 * replaced by the salted digest before the thread starts.
	 */
	protected class ChangePinOnClickListener implements View.OnClickListener
	{
		
		String oldPassword;
		
		String newPassword;
		
		@Override
		public void onClick(View view)
		{
			oldPassword = getOldPasswordEditText().getText().toString();
			newPassword = getNewPasswordEditText().getText().toString();
			String confirmPassword = null;
			if (getConfirmPasswordEditText() != null)
			{
				confirmPassword = getConfirmPasswordEditText().getText().toString();
			}
			
			// The first failing check wins. With no network, only the warning is shown and no
			// field is cleared.
			if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
			{
				Toaster.showToast(getApplicationContext(), getNoDataNetworkWarning());
			}
			else if (oldPassword.equals(""))
			{
				Toaster.showToast(getApplicationContext(), getInvalidPinText());
				getOldPasswordEditText().setText("");
				getNewPasswordEditText().setText("");
				if (getConfirmPasswordEditText() != null)
				{
					getConfirmPasswordEditText().setText("");
				}
				getOldPasswordEditText().requestFocus();
			}
			else if ((newPassword.length() < getPINMin()) || (newPassword.length() > getPINMax()))
			{
				Toaster.showToast(getApplicationContext(), getInvalidPinLength());
				getNewPasswordEditText().setText("");
				if (getConfirmPasswordEditText() != null)
				{
					getConfirmPasswordEditText().setText("");
				}
				getNewPasswordEditText().requestFocus();
			}
			else if (oldPassword.equals(newPassword))
			{
				Toaster.showToast(getApplicationContext(), getSamePinText());
				getNewPasswordEditText().setText("");
				if (getConfirmPasswordEditText() != null)
				{
					getConfirmPasswordEditText().setText("");
				}
			}
			else if (getConfirmPasswordEditText() != null && !confirmPassword.equals(newPassword))
			{			
				Toaster.showToast(getApplicationContext(), getConfirmPasswordWarning());
				getNewPasswordEditText().setText("");
				getConfirmPasswordEditText().setText("");
				getNewPasswordEditText().requestFocus();
			}
			else
			{
				// The dialog is assigned before CHANGE_PIN_STARTED is sent, because the handler
				// shows this field.
				progressDialog=getProgressDialog();
				if(doPasswordDigestCheck())
				{
					try {
						// For example, with salt S and PIN 1234 the value sent becomes S followed
						// by the hash of the UTF-8 bytes of "S1234". If encoding throws,
						// newPassword stays as typed.
						String newSalt = SHA256Util.generateRandomSalt();
						String passwordDigest = SHA256Util
								.generateSHA256HashString((newSalt +
										newPassword).getBytes("UTF-8"));
						newPassword=newSalt+passwordDigest;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// The message is queued before the thread starts, so showing the dialog is ordered
				// ahead of the worker's result message on the main thread.
				mHandler.sendEmptyMessage(CHANGE_PIN_STARTED);
				new Thread(new Runnable(){

					@Override
					public void run()
					{
						boolean success=true;
						// If the activity is already finishing, the network call is skipped.
						// success stays true and FINISHED is still posted, but the handler ignores
						// it while finishing.
						if(!isFinishing()){
							AccountModule accountModule = ApplicationManager.getInstance().retrieveModule(AccountModule.class);
							try
							{
								accountModule.performChangePassword(oldPassword, newPassword);
								// The value is saved only after performChangePassword returns
								// without an exception. It is the same value that was sent, so it
								// is the salted digest when hashing is on.
								mAppPrefs.setPassword(newPassword);
							} catch (LoginException e)
							{
								s_logger.error("Failed to change password", e);
								mErrorMessage=e.getMessage();
								success=false;
								// An operation code of "1" also resets the whole app state, on top
								// of the normal failure path.
								if("1".equals(e.getOperation()))
								{
									AppState.resetEverything(getApplicationContext());
								}
							}
						}
						if(success){
							mHandler.sendEmptyMessage(CHANGE_PIN_FINISHED);
						}else{
						mHandler.sendEmptyMessage(CHANGE_PIN_FAILED);
						}
					}
					
				}).start();
				
			}
		}
		
	}
	/**
	 * The handler is created while the activity is constructed, so handleMessage runs the dialog
	 * and screen changes on that thread rather than on the worker.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case CHANGE_PIN_STARTED:
				progressDialog.show();
				break;
			case CHANGE_PIN_FINISHED:
				// When the activity is finishing, both the dismissal and the follow-up screen are
				// skipped.
				if(!isFinishing()){
					progressDialog.dismiss();
					handleSuccess();
				}
				break;
			case CHANGE_PIN_FAILED:
				if(!isFinishing())
				{
					progressDialog.dismiss();
					handleFailure();
				}
				break;
			}
		}
		
	};

}
