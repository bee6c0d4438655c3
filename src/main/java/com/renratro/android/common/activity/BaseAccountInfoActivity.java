/*
 * Base screen that shows backup account details read from AppPrefs. onCreate inflates the subclass
 * layout, asks the subclass for its four text views, then calls setAccountInfo, which formats the
 * last and next sync times, phone number and email with subclass-supplied strings. Any of the
 * views may be null, and the matching value is then skipped.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.enums.AutoSyncFrequency;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseAccountInfoActivity extends Activity
{
	private static final Logger s_logger = LoggerFactory
			.getLogger(BaseAccountInfoActivity.class);
	
	private TextView mLastBackupTextView;
	private TextView mNextBackupTextView;
	private TextView mPhoneNumberTextView;
	private TextView mEmailTextView;
	protected AppPrefs mAppPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		// Must be created before setAccountInfo runs, because that method reads every value from
		// it.
		mAppPrefs = new AppPrefs(this);

		mLastBackupTextView = getLastBackupTextView();
		mNextBackupTextView = getNextBackupTextView();
		mPhoneNumberTextView = getPhoneNumberTextView();
		mEmailTextView = getEmailTextView();

		setAccountInfo();
	}
	
	/**
	 * Subclasses may call this again to refresh the screen after the preferences change.
	 */
	protected void setAccountInfo()
	{		
		Date lastSyncTime = mAppPrefs.getLastSyncTime();
		Date nextSyncTime = mAppPrefs.getNextSyncTime();
		String phoneNumber = mAppPrefs.getPhoneNumber();
		String email = mAppPrefs.getEmail();
        int numContactsSynchronized = mAppPrefs.getNumContactsSaved();
        
		// Full date plus short time in the device locale, used for both sync times.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.SHORT, Locale.getDefault());

		// Falls back to the "never" text when no sync time is stored; otherwise the contact count
		// is the first format argument and the formatted time is the second.
		String lastSyncText = getNeverSyncText();
		if (lastSyncTime != null)
		{		
			lastSyncText = getLastSyncText(numContactsSynchronized, dateFormat.format(lastSyncTime));
		}

		String nextSyncText = getNextSyncNotConfigured();
		// The next sync time is shown only when it is stored and auto-sync is not NEVER; otherwise
		// the "not configured" text stays.
		if (nextSyncTime != null)
		{	
			if (mAppPrefs.getAutosyncFrequency() != AutoSyncFrequency.NEVER)
			{
				nextSyncText = getNextSyncText(dateFormat.format(nextSyncTime));
			}
		}
		
		if (mLastBackupTextView != null)
		{
			mLastBackupTextView.setText(lastSyncText);
		}
		
		if (mNextBackupTextView != null)
		{
			mNextBackupTextView.setText(nextSyncText);
		}
		
		if (mPhoneNumberTextView != null)
		{
			// Unlike email, a null phone number is still passed to the formatter.
			mPhoneNumberTextView.setText(getPhoneNumberText(phoneNumber));
		}
		
		// With no email stored, the view keeps whatever text the layout gave it.
		if (mEmailTextView != null && email != null)
		{
			mEmailTextView.setText(getEmailText(email));
		}
	}

	protected abstract int getLayout();
	
	// Account Information Text View elements
	
	protected abstract TextView getLastBackupTextView();
	
	protected abstract TextView getNextBackupTextView();
		
	protected abstract TextView getPhoneNumberTextView();
	
	protected abstract TextView getEmailTextView();

	// Strings
	
	protected abstract String getNeverSyncText();
	
	protected abstract String getLastSyncText(Object... args);

	protected abstract String getNextSyncText(Object... args);
	
	protected abstract String getNextSyncNotConfigured();
	
	protected abstract String getPhoneNumberText(Object... args);
	
	protected abstract String getEmailText(Object... args);
}
