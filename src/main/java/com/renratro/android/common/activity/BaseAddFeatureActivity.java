/*
 * Base screen that asks the account service to add features to the user's subscription. Subclasses
 * add feature bits with addFeature, and the send button then starts an AsyncTask that logs in with
 * the feature mask in a request header, saves the returned subscription level, and reports success
 * or failure. The task survives configuration changes: onRetainNonConfigurationInstance hands it
 * on, and onCreate points it at the new activity and shows the progress dialog again.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.authentication.LoginResultsWrapper;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

public abstract class BaseAddFeatureActivity extends Activity implements
		View.OnClickListener
{
	private static final int DIALOG_PROCESSING = 1000;
	private static final int DIALOG_RESULT = 1001;

	/**
	 * Bit mask of the requested features, built up by addFeature.
	 */
	private long mAdditionalFeatures = 0;
	private AddFeatureTask mAddFeatureTask = null;
	private Dialog mDialog;
	protected AppPrefs mAppPrefs;

	private class AddFeatureTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Holds either the login results or an error message; onPostExecute treats a null error
		 * message as success.
		 */
		private LoginResultsWrapper mLoginResults = new LoginResultsWrapper();
		// The activity shown now; a configuration change hands the task to the new one.
		private BaseAddFeatureActivity mActivity = BaseAddFeatureActivity.this;

		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_PROCESSING);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Relies on an AccountModule having been stored under AccountModule.class in the
			// ApplicationManager beforehand.
			AccountModule accountModule = ApplicationManager
					.getInstance().retrieveModule(AccountModule.class);

			HashMap<String, String> header = new HashMap<String, String>();
			// The mask is sent as a decimal string, for example 1 | 4 gives "5". It is read here,
			// after requestFeaturesClicked has run on the UI thread.
			header.put("add-features",
					String.valueOf(BaseAddFeatureActivity.this
							.getAdditionalFeatures()));

			try
			{
				mLoginResults.loginResults = accountModule.performLogin(false,
						header);
			}
			catch (LoginException e)
			{
				e.printStackTrace();
				mLoginResults.errorMessage = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Goes through mActivity, so after a rotation the dialog and results reach the
			// activity now on screen.
			mActivity.dismissDialog(DIALOG_PROCESSING);

			if (mLoginResults != null && mLoginResults.errorMessage == null)
			{
				mActivity.requestResultSuccess();
				// The new subscription level is saved only on success, after the success message
				// is shown.
				mActivity.mAppPrefs
						.setSubLevel(mLoginResults.loginResults.subscriptionLevel);
			}
			else
			{
				mActivity.requestResultFailed(mLoginResults.errorMessage);
			}

			// Clearing the field lets the send button start a new request.
			mActivity.mAddFeatureTask = null;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		// Non-null only when a task was still running during a configuration change.
		mAddFeatureTask = (AddFeatureTask) getLastNonConfigurationInstance();
		mAppPrefs = new AppPrefs(this);

		if (mAddFeatureTask != null)
		{
			// Rebinds the running task and shows the progress dialog again on this new activity.
			mAddFeatureTask.mActivity = this;
			showDialog(DIALOG_PROCESSING);
		}

		getSendRequestButton().setOnClickListener(this);
		getCancelButton().setOnClickListener(this);

		customizeUI();
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();

		if (getSendRequestButtonId() == id)
		{
			// Runs before the task starts, so a subclass can call addFeature here and have those
			// bits included in the header.
			requestFeaturesClicked();

			// While a request is running, more clicks start no second task.
			if (mAddFeatureTask == null)
			{
				mAddFeatureTask = new AddFeatureTask();
				mAddFeatureTask.execute();
			}
		}
		else if (getCancelButtonId() == id)
		{
			finish();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return mAddFeatureTask;
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_PROCESSING:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getProcessingRequestMessage());
				builder.setCancelable(false);
				dialog = builder.create();
				break;
		}
		// Remembers the last dialog created so onDestroy can dismiss it if it is still showing.
		mDialog = dialog;
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	protected long getAdditionalFeatures()
	{
		return mAdditionalFeatures;
	}

	/**
	 * ORs the bits in and returns the new mask; for example mask 2 then addFeature(4) gives 6, and
	 * adding a bit already set changes nothing.
	 */
	protected long addFeature(long features)
	{
		mAdditionalFeatures |= features;
		return mAdditionalFeatures;
	}

	protected void requestFeaturesClicked()
	{
	}

	protected void customizeUI()
	{
	}

	protected void requestResultSuccess()
	{
		Toaster.showToast(getApplicationContext(), getRequestSuccessMessage());
	}

	protected void requestResultFailed(String... args)
	{
		// Shows only the first argument, which is the error message from the task.
		Toaster.showToast(getApplicationContext(), args[0]);
	}

	protected abstract int getLayout();

	protected abstract Button getSendRequestButton();

	protected abstract int getSendRequestButtonId();

	protected abstract Button getCancelButton();

	protected abstract int getCancelButtonId();

	protected abstract int getProcessingRequestMessage();

	protected abstract int getRequestFailedMessage();

	protected abstract int getRequestSuccessMessage();
}
