/*
 * Sets up the base application flow for this app. It picks the activities for the security
 * question, PIN choice and completion steps, and returns null for the login, email and terms
 * steps. It also supplies the header, background, button styling, messages and a resource bundle.
 * onCreate marks the flow as using email once the base onCreate has run.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import com.renratro.android.common.activity.BaseApplicationFlowActivity;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class ApplicationFlowActivity extends BaseApplicationFlowActivity {

	@Override
	protected Class<?> getLoginActivityClass() {
		return null;
	}
	
	@Override
	protected Class<?> getEmailActivityClass() {
		return null;
	}

	@Override
	protected Class<?> getSecurityQuestionActivityClass() {
		return SecurityQuestionActivity.class;
	}

	@Override
	protected Class<?> getPasswordActivityClass() {
		return ChoosePinActivity.class;
	}

	@Override
	protected int getLayout() {
		// Returns -1 where a layout resource id is expected.
		return -1;
	}

	@Override
	protected Class<?> getSubmitActivityClass() {
		return LoginCompleteActivity.class;
	}

	@Override
	protected int getHeaderImage() {
		return R.drawable.securelock_header;
	}
	
	@Override
	protected String getApplicationFlowName() {
		return getString(R.string.STRING_APP_FLOW_NAME);
	}

	@Override
	protected int getBackgroundResource() {
		return R.drawable.background;
	}

	@Override
	protected int getButtonBackgroundResource() {
		return R.drawable.btn_background;
	}
	
	@Override
	protected int getButtonTextColor() {
		return Color.WHITE;
	}

	@Override
	protected String getApplicationFlowDownloadNotFoundMessage() {
		return getString(R.string.app_flow_download_error);
	}

	@Override
	protected String getApplicationFlowDownloadProgressMessage() {
		return getString(R.string.app_flow_download_progress_message);
	}

	@Override
	protected String getOkButtonString() {
		return getString(R.string.app_flow_ok);
	}
	
	@Override
	protected Class<?> getTandCActivityClass() {
		return null;
	}
		
	@Override
	public SyncResourceBundle getSyncResourceBundle() {
		// A new bundle bound to the application context is built on every call rather than kept.
		return new SyncResourceBundleImpl(getApplicationContext());
	}
	
	@Override
	protected int getTextSize() {
	    // Masks the size bits out of screenLayout, so only extra-large screens get 30 and every
	    // other size, large included, falls back to the base class's text size.
	    return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? 30
		    : super.getTextSize();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so the true value only reaches code that runs after the base
		// onCreate returns.
		mUsesEmail = true;
	}
}
