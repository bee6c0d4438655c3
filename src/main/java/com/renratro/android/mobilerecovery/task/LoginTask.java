/*
 * Supplies the shared login flow in BaseLoginTask with this app's pieces: the activity that shows
 * errors, the localized progress texts, the sync resource bundle and whether an account is
 * created. Every hook returns a fixed answer and keeps no state of its own.
 */
package com.renratro.android.mobilerecovery.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.activity.ErrorScreenActivity;
import com.renratro.android.mobilerecovery.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class LoginTask extends BaseLoginTask
{
    public LoginTask(Activity activity, ProgressDialog progressDialog)
    {
        super(activity, progressDialog);
    }

    @Override
    protected Class<?> getErrorScreenActivityClass()
    {
        return ErrorScreenActivity.class;
    }

    @Override
    protected Class<?> getSetupCompleteClass()
    {
        // Returns null, so no setup-complete screen class is handed to the base flow.
        return null;
    }

    @Override
    protected String getProgressDoneText(Context context)
    {
        return context.getString(R.string.DONE);
    }

    @Override
    protected String getProgressInitialSetupText(Context context)
    {
        return context.getString(R.string.INITIAL_SETUP_START);
    }

    @Override
    protected String getProgressProcessingText(Context context)
    {
        return context.getString(R.string.PROCESSING);
    }

    @Override
    protected SyncResourceBundle getSyncResourceBundle(Context context)
    {
        // Builds a fresh bundle on each call rather than reusing one.
        return new SyncResourceBundleImpl(context);
    }
    
    @Override
    protected boolean createAccount() {
    	return true;
    }

	@Override
	protected Class<?> getPropertyExchangeSyncService() {
		// Returns null here, while FeaturesManager names a PropertyExchangeSyncService class for
		// its hook of the same name.
		return null;
	}
}
