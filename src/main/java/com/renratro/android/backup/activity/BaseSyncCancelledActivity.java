package com.renratro.android.backup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Shown after a cancelled backup. It closes on its own after five seconds only when it was opened
 * from the auto sync activity.
 */
public abstract class BaseSyncCancelledActivity extends Activity
{
	public static final String INTENT_EXTRA_INVOKEDFROM = "INVOKEDFROM";

	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncCancelledActivity.class);

	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// no title for window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setup content view
		setContentView(getLayout());

		Button okButton = getOkButton();

		// report from where we were called so that we can return the user from where they started
		Intent startIntent = getIntent();
		// The INVOKEDFROM extra is required and holds a fully qualified class name that is
		// compared with getName() below.
		final String invokedActivity = startIntent.getExtras().getString(INTENT_EXTRA_INVOKEDFROM);

		final TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				finish();
				// The timer's thread ends with its only task.
				if (mTimer != null)
				{
					mTimer.cancel();
				}
			}
		};

		// If invoked from main menu don't do finish with no user input

		// If invoked from manual sync don't do finish with no user input

		// If invoked from auto sync then do finish with no user input
		if (invokedActivity.equals(getAutoSyncActivityClass().getName()))
		{
			mTimer = new Timer();
			// 5 * 1000 = 5000 ms. The task runs on the Timer's own thread.
			mTimer.schedule(timerTask, 5 * 1000);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancelling first stops the pending timer from finishing a second time, then the
				// activity finishes at once.
				timerTask.cancel();
				timerTask.run();
				// The main menu is opened only when the caller was neither the main menu nor the
				// auto sync activity.
				if (!invokedActivity.equals(getMainMenuActivityClass().getName())
						&& !invokedActivity.equals(getAutoSyncActivityClass().getName()))
				{
					startActivity(new Intent(getApplicationContext(), getMainMenuActivityClass()));
				}
			}
		});
	}

	protected abstract int getLayout();

	protected abstract Button getOkButton();

	protected abstract Class<?> getMainMenuActivityClass();

	protected abstract Class<?> getAutoSyncActivityClass();
}
