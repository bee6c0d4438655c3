/*
 * Runs a login in the background while a progress dialog shows its stages, then applies the result
 * on the UI thread. doInBackground gets the AccountModule from ApplicationManager and calls
 * performLogin with the subclass's createAccount flag and any headers set through
 * addAdditionalHeaders. A LoginException becomes the wrapper's errorMessage instead of
 * propagating. On an authenticated result, onPostExecute stores session values, finishes the
 * activity with code 2000, starts follow-up activities and the sync service, and calls
 * setupComplete. The headers, handler and launch intent must be set before the step that reads
 * them.
 */
package com.renratro.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.authentication.LoginResultsWrapper;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Progress is published as pairs of a Float fraction and a String message; the result is a wrapper
 * holding either login results or an error message.
 */
public abstract class BaseLoginTask extends AsyncTask<Void, Object, LoginResultsWrapper>
{
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLoginTask.class);

	private Handler f_handler;

	private final Activity f_activity;
	private final Context f_context;
	/**
	 * Shown in onPreExecute and dismissed in onPostExecute; its max scales the published
	 * fractions.
	 */
	private final ProgressDialog f_progressDialog;

	/**
	 * Null until onPreExecute, so it is only usable in the later steps.
	 */
	protected AppPrefs mAppPrefs;

	private HashMap<String, String> mAdditionalHeaders = null;

	/**
	 * When false, onProgressUpdate ignores every update; the two-argument constructor sets it to
	 * true.
	 */
	private boolean mUpdateProgress = false;

	private Intent mLaunchIntent = null;

	public BaseLoginTask(Activity activity, ProgressDialog progressDialog, boolean updateProgress)
	{
		f_activity = activity;
		f_context = activity.getApplicationContext();
		f_progressDialog = progressDialog;
		mUpdateProgress = updateProgress;
	}

	public BaseLoginTask(Activity activity, ProgressDialog progressDialog)
	{
		this(activity, progressDialog, true);
	}

	public void setLaunchIntent(Intent intent)
	{
		mLaunchIntent = intent;
	}

	@Override
	protected void onPreExecute()
	{
		f_progressDialog.show();
		mAppPrefs = new AppPrefs(f_context);
	}

	@Override
	protected LoginResultsWrapper doInBackground(Void... params)
	{
		// The fractions 0.1, 0.3 and 0.8 never reach 1.0; the dialog is dismissed before it fills.
		publishProgress(0.1f, getProgressInitialSetupText(f_context));

		final AccountModule accountModule = ApplicationManager.getInstance().retrieveModule(AccountModule.class);

		publishProgress(0.3f, getProgressProcessingText(f_context));

		LoginResultsWrapper loginResultsWrapper = new LoginResultsWrapper();
		try
		{
			loginResultsWrapper.loginResults = accountModule.performLogin(createAccount(), mAdditionalHeaders);
		} catch (LoginException e)
		{
			s_logger.error("Failed to login", e);
			loginResultsWrapper.errorMessage = e.getMessage();
		}

		publishProgress(0.8f, getProgressDoneText(f_context));

		return loginResultsWrapper;
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		if (mUpdateProgress)
		{
			// These casts rely on each publishProgress call passing a Float first and a String
			// second.
			Float percentComplete = (Float) values[0];
			String progressMessage = (String) values[1];

			// With a max of 100 and a fraction of 0.3f, progress is 30 and the secondary bar gets
			// 15.
			int progress = (int) (f_progressDialog.getMax() * percentComplete);
			f_progressDialog.setProgress(progress);
			f_progressDialog.setSecondaryProgress(progress / 2);			
			f_progressDialog.setMessage(progressMessage);
		}
	}

	/**
	 * This hook runs last on a successful login; its default only marks setup complete.
	 */
	protected void setupComplete(Context applicationContext, LoginResultsWrapper loginResultsWrapper)
	{
		mAppPrefs.setSetupComplete(true);
	}

	@Override
	protected void onPostExecute(LoginResultsWrapper loginResultsWrapper)
	{
		if(f_progressDialog.isShowing()) {
		    f_progressDialog.dismiss();
		}
	
		s_logger.info("LoginResults: " + loginResultsWrapper.loginResults);
		// loginResults is null when a LoginException occurred, so only the error branch below
		// applies.
		if (loginResultsWrapper.loginResults != null)
		{
			if (loginResultsWrapper.loginResults.authenticated)
			{
				Intent result = f_activity.getIntent();

				if (loginResultsWrapper.loginResults.securitySessionId != null)
				{
					mAppPrefs.setSessionId(loginResultsWrapper.loginResults.securitySessionId);
				}

				if (loginResultsWrapper.loginResults.subscriptionLevel != null)
				{
					mAppPrefs.setSubLevel(loginResultsWrapper.loginResults.subscriptionLevel);
				}

				// newUser is true only when both the account and the endpoint are new; otherwise
				// the cloud-contacts restore flag is set.
				if (loginResultsWrapper.loginResults.accountAlreadyExists == false && loginResultsWrapper.loginResults.endpointAlreadyExists == false)
				{
					// brand new account and endpoint
					result.putExtra("newUser", true);
				} else
				{
					// some information is already on file for this account
					result.putExtra("newUser", false);
		
					mAppPrefs.setCloudContactsRestoreInstruction(true);
				}

				s_logger.debug("FINISH ACTIVITY: " + f_activity);

				// The activity is finished first; the launch intent and setup screen are then
				// started from it.
				f_activity.setResult(2000, result);
				f_activity.finish();

				if (mLaunchIntent != null)
				{
					f_activity.startActivity(mLaunchIntent);
				}

				mAppPrefs.setLoginComplete(true);

				if (getPropertyExchangeSyncService() != null)
				{
					Intent propExchangeSync = new Intent(f_activity.getApplicationContext(), getPropertyExchangeSyncService());
					AppState.acquireLock(f_activity.getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
					f_activity.startService(propExchangeSync);
				}

				if (getSetupCompleteClass() != null)
				{
					f_activity.startActivity(new Intent(f_activity.getApplicationContext(), getSetupCompleteClass()));
				}

				setupComplete(f_context, loginResultsWrapper);
			}
			else
			{
				s_logger.info("Request not authenticated");
			}
		}

		// errorMessage is set only on a LoginException. An unauthenticated result without one only
		// logs, with no toast. The handler receives what = 1000.
		if (loginResultsWrapper.errorMessage != null)
		{
			showErrorMessage(f_activity, loginResultsWrapper.errorMessage);
			if (f_handler != null)
			{
				f_handler.sendEmptyMessage(1000);
			}
		}
	}

	public void setHandler(Handler handler)
	{
		f_handler = handler;
	}

	public void addAdditionalHeaders(HashMap<String, String> hdr)
	{
		mAdditionalHeaders = hdr;
	}

	protected void showErrorMessage(Context context, String message)
	{
		Toaster.showToast(context, message);
	}

	protected abstract String getProgressInitialSetupText(Context context);

	protected abstract String getProgressProcessingText(Context context);

	protected abstract String getProgressDoneText(Context context);

	/**
	 * This value is passed straight to performLogin as its first argument.
	 */
	protected abstract boolean createAccount();

	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract BaseResourceBundle getSyncResourceBundle(Context context);

	protected abstract Class<?> getSetupCompleteClass();

	protected abstract Class<?> getErrorScreenActivityClass();

}
