package com.renratro.android.backup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.backup.service.ISyncService;
import com.renratro.android.base.BaseErrorCodes;
import com.renratro.android.backup.util.BackupAlarmUtil;
import com.renratro.android.sync.ISyncCallback;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.Calendar;
import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Drives one sync run: starts the sync service, binds to it while visible, relays service
 * callbacks to the progress dialog through mHandler and sets the next backup alarm when the run
 * succeeds or fails.
 */
public abstract class BaseSyncActivity extends Activity
{
	private static final String TAG = BaseSyncActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncActivity.class);

	public static final int MESSAGE_SYNC_CANCEL = 1001;
	public static final int MESSAGE_RESET = 1002;
	public static final int MESSAGE_SYNC_UPDATE_PROGRESS = 1003;
	public static final int MESSAGE_SYNC_UPDATE_EVENT = 1004;
	public static final int MESSAGE_SYNC_COMPLETE = 1005;
	public static final int MESSAGE_SYNC_ERROR = 1006;
	public static final int MESSAGE_MAX_PROGRESS = 1007;
	/**
	 * Backoff values are in minutes: the first retry comes 15 minutes after a failure, and
	 * MAX_BACKOFF caps the delay at 1440 minutes, one day.
	 */
	private static final int INITIAL_BACKOFF = 15;
	private static final int MAX_BACKOFF = 24 * 60;

	private AppPrefs mAppPref;
	private boolean mFullSync = false;
	private boolean mAutoSync = false;
	private boolean mScheduleAutoSync = false;
	private Dialog mDialog;
	private AlertDialog mCancelledDialog;
	private Intent mSyncIntent;
	private ISyncService mService = null;
	private ProgressDialog mProgressDialog;

	protected abstract int getLayout();

	protected abstract Class<?> getSyncService();

	protected abstract SyncResourceBundle getSyncResourceBundle();

	protected abstract Class<?> getSyncFailedActivityClass();

	protected abstract String getOutOfMemoryMessage();

	protected abstract Class<?> getMainActivityClass();

	protected abstract Class<?> getMainMenuActivityClass();

	protected abstract Class<?> getSyncResultActivityClass();

	protected abstract String getBackupCanceledText();

	protected abstract Class<?> getAlarmReceiverClass();

	protected abstract String getProgressTitle();

	protected abstract String getProgressMessage();

	protected abstract String getSyncCancelString();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// no title for window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setup content view
		setContentView(getLayout());

		// get extras
		Intent startIntent = getIntent();
		if (startIntent.getExtras() != null)
		{
			mFullSync = startIntent.getExtras().getBoolean("com.renratro.android.extra.full.sync", false);
			mAutoSync = startIntent.getExtras().getBoolean("com.renratro.android.extra.auto.sync", false);
			// A missing extra reads as false, the same as the two lines above.
			mScheduleAutoSync = startIntent.getExtras().getBoolean("com.renratro.android.extra.schedule.auto.sync");
		}

		mAppPref = new AppPrefs(getApplicationContext());

		// Override user selected full sync if backup has never been performed
		if (!mFullSync && (mAppPref.getLastSyncTime() == null))
		{
			mFullSync = true;
		}

		setupProgressDialog();

		// Acquire the sync wakelock
		AppState.acquireLock(BaseSyncActivity.this, "com.renratro.android.wakelock.sync.service", 1);

		// Start the sync service in the background
		mSyncIntent = new Intent(this, getSyncService());

		// Process local flag for AutoSync
		if (16 == (mAppPref.getAppState() & 0x10))
		{
			// Bit 0x10 (16) of the stored app state is a one-shot request: it is passed to the
			// service and then cleared, so a later sync started here does not carry it again.
			mSyncIntent.putExtra("com.renratro.android.extra.schedule.auto.sync", true);
			mAppPref.removeAppState(16);
		}

		// Process incoming intent
		if (mScheduleAutoSync)
		{
			mSyncIntent.putExtra("com.renratro.android.extra.schedule.auto.sync", true);
		}

		mSyncIntent.setAction("com.renratro.android.intent.manual.sync");

		// The service is started before onStart binds with flags 0, which only attaches to a
		// running service. Being started, it keeps running after this activity unbinds or
		// finishes.
		this.startService(mSyncIntent);

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// bind to the sync service
		bindService((mSyncIntent), mConnection, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// update progress
		updateProgress();

		Log.d(TAG, "Activity is on resume");
		showDialog();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "Activity is on pause");

		dismissDialog();
	}

	@Override
	protected void onStop()
	{
		// Unbinding here pairs with the bind in onStart, so each visible period holds exactly one
		// binding.
		this.unbindService(mConnection);
		super.onStop();
		Log.d(TAG, "Activity is onStop");
	}

	@Override
	protected void onDestroy()
	{
		// The callback stays registered while the screen is only stopped, so the result still
		// reaches it; once the screen is gone the service must no longer hold or call it.
		if (mService != null)
		{
			try
			{
				mService.unregisterCallback(mCallback);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		super.onDestroy();
		Log.d(TAG, "Activity is onDestroy");
	}

	private void showDialog()
	{
		if (mDialog != null)
		{
			mDialog.show();
		}
	}

	private void dismissDialog()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	private void updateProgress()
	{
		// Until the service connects, the dialog keeps the defaults from setupProgressDialog.
		// onServiceConnected calls this again.
		if (mService == null)
		{
			Log.d(TAG, "mService doesn't exist yet");
		}
		else
		{
			try
			{
				mProgressDialog.setMessage(mService.getCurrentEvent());
				mProgressDialog.setProgress(mService.getCurrentProgress());
				mProgressDialog.setMax(mService.getMaxProgress());
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void setupProgressDialog()
	{
		// Setup sync progress dialog
		mProgressDialog = new ProgressDialog(BaseSyncActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(getProgressTitle());
		mProgressDialog.setMessage(getProgressMessage());
		mProgressDialog.setMax(100);

	    mProgressDialog.setProgress(0);
		// Switches mDialog to a non-cancelable notice first, so onResume and onPause show and hide
		// that notice instead of the progress dialog. Then it asks the service to stop.
		mProgressDialog.setButton(getSyncCancelString(), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Not connected yet, so this screen has started no sync: just leave
					if (mService == null)
					{
						finish();
						return;
					}

					// Hide backup dialog
					dismissDialog();

					// Show user message
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseSyncActivity.this);
					builder.setCancelable(false);
					builder.setMessage(getBackupCanceledText());
					mCancelledDialog = builder.create();
					mDialog = mCancelledDialog;
					showDialog();

					// Trigger service to stop
					mService.cancelSync();

				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});

		// Backing out of the progress dialog only finishes this screen. The started service is not
		// stopped here.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		// Swallow the search key while the dialog is shown
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Returning true consumes the search key so it cannot act on the dialog.
				if (KeyEvent.KEYCODE_SEARCH == keyCode)
				{
					return true;
				}

				return false;
			}
		});

		// mDialog is what onResume shows and onPause dismisses. It starts as the progress dialog.
		mDialog = mProgressDialog;
	}

	// Define the Handler that receives messages from the thread and update the
	// progress
	protected Handler mHandler = new Handler()
	{
		// Runs on the main thread. Service callbacks arrive on binder threads and post here, so
		// every dialog change happens on the UI thread.
		public void handleMessage(Message msg)
		{
			String text;
			AlertDialog.Builder builder;

			switch (msg.what)
			{
				case MESSAGE_RESET:
					// Create dialog box to warn users to start sync again
					builder = new AlertDialog.Builder(BaseSyncActivity.this);
					builder.setMessage((String) msg.obj);
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// start from beginning
							reset();

							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();

					break;

				// A failure schedules a backoff retry alarm. The failure screen is only shown for
				// manual syncs, and it receives the error.message and error.code extras set in
				// onError.
				case MESSAGE_SYNC_ERROR:

					syncComplete(false);

					// If this was from background service, don't do anything
					if (!mAutoSync)
					{
						Intent intent = new Intent(BaseSyncActivity.this, getSyncFailedActivityClass());
						// Save a hash of the messages data (Bundle) into the intent extras
						intent.putExtras(msg.peekData());
						startActivity(intent);
					}

					// Clean up
					finish();
					break;

				// The activity is not finished here. It only moves on to the main menu when this
				// is the initial setup sync.
				case MESSAGE_SYNC_CANCEL:

					// Proceed to main activity
					if (mAppPref.getInitialSetupSync())
					{
						startActivity(new Intent(getApplicationContext(), getMainMenuActivityClass()));
					}

					break;

				case MESSAGE_SYNC_UPDATE_PROGRESS:

					int progress = msg.arg1;
					text = (String) msg.obj;

					// onProgressUpdate sends no text, so the previous message stays and only the
					// bar moves.
					if (text != null)
					{
						mProgressDialog.setMessage(text);
					}
					mProgressDialog.setProgress(progress);

					break;

				// A success resets the backoff and re-arms the regular schedule. Results reach the
				// result screen as the "SYNCRESULTS" parcelable.
				case MESSAGE_SYNC_COMPLETE:
					syncComplete(true);

					if (!mAutoSync)
					{
						SyncResults results = ((SyncResults) msg.obj);

						// On success, proceed to success screen
						Intent intent = new Intent(BaseSyncActivity.this, getSyncResultActivityClass());

						Bundle syncResults = new Bundle();
						syncResults.putParcelable(BaseSyncResultActivity.INTENT_EXTRA_SYNCRESULTS, results);
						intent.putExtras(syncResults);
						startActivity(intent);
					}

					finish();
					break;

				case MESSAGE_SYNC_UPDATE_EVENT:
					text = (String) msg.obj;

					mProgressDialog.setMessage(text);

					break;

				case MESSAGE_MAX_PROGRESS:
					int maxValue = msg.arg1;
					mProgressDialog.setMax(maxValue);
					break;
			}

		}
	};

	protected void syncComplete(boolean success)
	{
		if (success)
		{
			// Set backup repeat time and day of the week
			BackupAlarmUtil.setBackupAlarm(getApplicationContext(), mAppPref.getAutosyncFrequency(),
					mAppPref.getAutosyncDayOfMonth(), mAppPref.getAutosyncDayOfWeek(), mAppPref.getAutosyncTimeOfDay(),
					true, getAlarmReceiverClass());
			mAppPref.clearLastBackoff();
		}
		else
		{
			Date nextAlarm = determineNextAlarm(mAppPref);
			s_logger.debug("Next Alarm Time: " + nextAlarm);
			BackupAlarmUtil.setBackupAlarm(getApplicationContext(), nextAlarm.getTime(), getAlarmReceiverClass());
		}
	}

	// Doubles the retry delay (in minutes) after each failure, up to MAX_BACKOFF
	private Date determineNextAlarm(AppPrefs appPreferences)
	{
		// -1 means no failure since the last success, because a success clears the backoff.
		// Consecutive failures give 15, 30, 60, 120, 240, 480, 960, then 1440 minutes (960 * 2 =
		// 1920 is capped), and 1440 from then on.
		int currentBackoff = appPreferences.getLastBackoff();
		if (currentBackoff == -1)
		{
			currentBackoff = INITIAL_BACKOFF;
		}
		else if (currentBackoff < MAX_BACKOFF)
		{
			currentBackoff *= 2;
			if (currentBackoff > MAX_BACKOFF)
			{
				currentBackoff = MAX_BACKOFF;
			}
		}
		// Stored in prefs so the next failure continues the sequence from this delay instead of
		// restarting at 15.
		appPreferences.setLastBackoff(currentBackoff);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, currentBackoff);
		return cal.getTime();
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = ISyncService.Stub.asInterface(service);

			try
			{
				Log.d(TAG, "Register the callback");
				// The callback is registered before the sync starts, so events from the start of
				// the run reach this activity.
				mService.registerCallback(mCallback);
				mService.startSync();
				// Picks up the service's current event and progress, which matters when the sync
				// was already running before this bind.
				updateProgress();

			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			try
			{
				Log.d(TAG, "Unregistered the call back");
				mService.unregisterCallback(mCallback);

			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * This implementation is used to receive callbacks from the sync service.
	 */
	private final ISyncCallback mCallback = new ISyncCallback.Stub()
	{
		// Called on a binder thread, so it must not touch views directly.
		public void onProgressUpdate(int percentage) throws RemoteException
		{
			// Android doesn't allow for updating the UI from a secondary thread. Instead, must create
			// a message and send it to the handler
			Message msg = Message.obtain();
			msg.what = MESSAGE_SYNC_UPDATE_PROGRESS;
			msg.arg1 = percentage;
			mHandler.sendMessage(msg);
		}

		public void onProgressUpdateByContentType(int currValue, int contentType)
		{

		}

		public void onProgressUpdateTime(int minutesLeft) throws RemoteException
		{

		}

		public void onProgressUpdateNumber(int num, int contentType) throws RemoteException
		{

		}

		public void onProgressUpdateWithText(int percentage, String text) throws RemoteException
		{
			// Android doesn't allow for updating the UI from a secondary thread. Instead, must create
			// a message and send it to the handler
			Message msg = Message.obtain();
			msg.what = MESSAGE_SYNC_UPDATE_PROGRESS;
			msg.arg1 = percentage;
			msg.obj = text;
			mHandler.sendMessage(msg);
		}

		public void onEventTextChange(String eventText) throws RemoteException
		{
			Message msg = Message.obtain();
			msg.what = MESSAGE_SYNC_UPDATE_EVENT;
			msg.obj = eventText;
			mHandler.sendMessage(msg);
		}

		public void onError(String messageText, String errorCode, String operation) throws RemoteException
		{
			Message msg = Message.obtain();

			// Operation "1" asks for everything to be reset
			if ((operation != null) && BaseErrorCodes.OPERATION_RESET.equals(operation))
			{
				msg.what = MESSAGE_RESET;
				msg.obj = messageText;
			}
			else
			{
				msg.what = MESSAGE_SYNC_ERROR;
				Bundle errorData = new Bundle();
				errorData.putString("com.renratro.android.extra.error.message", messageText);
				errorData.putString("com.renratro.android.extra.error.code", errorCode);
				msg.setData(errorData);
			}
			mHandler.sendMessage(msg);
		}

		public void onComplete(SyncResults results) throws RemoteException
		{
			Message msg = Message.obtain();
			msg.what = MESSAGE_SYNC_COMPLETE;
			msg.obj = results;
			mHandler.sendMessage(msg);
		}

		public void onCancel() throws RemoteException
		{
			mHandler.sendEmptyMessage(MESSAGE_SYNC_CANCEL);
		}

		public void setProgressMax(int maxValue) throws RemoteException
		{
			Message msg = Message.obtain();
			msg.what = MESSAGE_MAX_PROGRESS;
			msg.arg1 = maxValue;

			mHandler.sendMessage(msg);
		}

		public void setProgressMaxByContentType(int maxValue, int contentType) throws RemoteException
		{

		}

		public void setNumberMax(int max, int contentType) throws RemoteException
		{
			// Not used in this impl
		}

		public void syncCancelled() throws RemoteException
		{
			Log.d(TAG, "Sync has been cancelled, finish activity");
			mCancelledDialog.cancel();
			finish();
		}
	};

	private void reset()
	{
		// Wipes all app state, then returns to the main activity with CLEAR_TOP so the screens
		// above it are removed.
		AppState.resetEverything(getApplicationContext());

		// Send the User back to main activity to start over
		Intent intent = new Intent(getApplicationContext(), getMainActivityClass());

		// Clear the activity stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Start the activity
		startActivity(intent);
		finish();
	}
}
