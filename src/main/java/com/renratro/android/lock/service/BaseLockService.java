package com.renratro.android.lock.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.locl.util.AlarmUtil;
import com.renratro.android.util.ExceptionUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The actual service to lock remote phones. The service is started in response to a Lock Command from the SMS Processor.
 * 
 * When the device boots up and was previously locked, then the service is started directly
 * from the Boot Lock Receiver class.
 * 
 * While the lock is pending, it keeps bringing up the lock activity and sets a repeating alarm
 * so that the service keeps being restarted.
 */
public abstract class BaseLockService extends Service {
	private static final String TAG = BaseLockService.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLockService.class);
	
	private long lockAlarmDelay;
	private long lockSleep;
	private ActivityManager mActivityManager;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private List<ActivityManager.RunningTaskInfo> mTasks;
	private String mEmergencyDialer;
	/**
	 * The lock activity is not pushed over this screen, so an incoming call stays usable.
	 */
	private String mInCallScreen = "com.android.phone.InCallScreen";
	private Intent mLockPhone;
	private static final String KEYGUARD_UTIL = "keyguard_util";
	private AppPrefs mPrefs = null;
    /**
     * -1 means the lock is pending. Any other value ends the lock thread's loop and becomes the
     * ack status.
     */
    private static int sLockStatus = SmsUtil.STATUS_UNKNOWN;             /* -1 while the lock is pending */
    private static String sLockContent = null;		/* Message content sent back with the ack */
    
    public static final AtomicBoolean sMutex = new AtomicBoolean(true);

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Invokes the android sdk service onCreate 
	 *
	 */
	public void onCreate () {
		try {
			super.onCreate();
			mLockPhone = new Intent(this, getLockScreenClass());
			mLockPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mPrefs = new AppPrefs(this);
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			lockSleep = mPrefs.getLockSleep();
			lockAlarmDelay = mPrefs.getLockAlarmDelay();
			findEmergencyDialerClassName();
			disableKeyguard();
		} catch (Throwable t) {
			queueAck("failure", "Failed to invoke OnCreate(): " + ExceptionUtil.getStackTraceAsString(t));
		}
	}
	
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		// The thread wakes up at specific intervals while the lock is pending and brings
		// the lock screen activity to the front, unless the emergency dialer or an
		// incoming call is shown
		Thread lockThread = new Thread() {
			@Override
			public void run() {
				try {
					// Loops until another thread stores a status other than -1. The synchronized
					// accessors make that change visible to this thread.
					while (SmsUtil.STATUS_UNKNOWN == getLockStatus()){
						try {
							// Go to sleep for specified milliseconds, before waking up again to invoke the lock activity
							if (lockSleep > 0) {
								Thread.sleep(lockSleep);									
							}
						} catch (InterruptedException e) {
						}
						
						mTasks = mActivityManager.getRunningTasks(1);

						String topActivity = mTasks.get(0).topActivity.getClassName();

						// The lock screen is only relaunched when something other than itself, the
						// emergency dialer or the in-call screen is on top. Emergency and incoming
						// calls can therefore stay in front.
						if (!topActivity.equals(getLockScreenClass().getName()) && !topActivity.equals(mEmergencyDialer) && !topActivity.equals(mInCallScreen)) {
							startActivity(mLockPhone);
						}
						// Re-arms the repeating alarm on every pass, so the alarm receiver can
						// restart this service while bit 1 of the app state stays set.
						AlarmUtil.setLockAlarm(getApplicationContext(), lockAlarmDelay, getAlarmReceiverClass());
					}
				} catch (Throwable t) {
					// Any error ends the loop with status 0 and records the stack trace as the ack
					// content.
					setLockStatus(SmsUtil.STATUS_FAILED);
					setLockContent("Failed to start lock activity: " + ExceptionUtil.getStackTraceAsString(t));
				}
				// An ack is queued only when the start intent carried sendAck=true. Its status
				// comes from whatever ended the loop.
				if (intent != null && intent.getBooleanExtra("sendAck", false)) {
					queueAck(SmsUtil.getAckStatus(getLockStatus()), getLockContent());	
				}
				// stopSelf(startId) stops the service only if no later start has arrived. Each
				// start runs its own thread, so several can poll at once.
				stopSelf(startId);
			}
		};

		try {
			lockThread.start();
		} catch (Throwable t) {
			queueAck("failure", "Failed to start lock thread: " + ExceptionUtil.getStackTraceAsString(t));
		}
	}

	private void disableKeyguard() {
		// The keyguard is only disabled while it is showing, so the lock activity is not held
		// behind it. onDestroy enables it again.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock(KEYGUARD_UTIL);
			mKeyguardLock.disableKeyguard();			
		}
	}
	
	private void findEmergencyDialerClassName() {
		Intent i = new Intent();
		i.setAction("com.android.phone.EmergencyDialer.DIAL");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
		// The first activity resolving the emergency-dial action is used. An empty result throws
		// here, and onCreate then queues a failure ack.
		ResolveInfo match = matches.get(0);
		ActivityInfo ai = match.activityInfo;			
		mEmergencyDialer = ai.name;			
		Log.d(TAG, "Emergency dialer name: " + mEmergencyDialer);
	}

	
    /**
     * The status is accessed and manipulated by two different classes in different threads.
     * The synchronized methods keep the value consistent between threads.
     * @param status The state of the current process
     **/
    public static synchronized void setLockStatus(int status){
            sLockStatus = status;
    }

    public static synchronized int getLockStatus(){
            return sLockStatus;
    }
    
    /**
     * The lock or unlock content is accessed and manipulated by two different classes in different threads.
     * The synchronized methods keep the value consistent between threads.
     * @param content The message to be sent back on completion of the task.
     **/
    public static synchronized void setLockContent(String content){
            sLockContent = content;
    }

    public static synchronized String getLockContent(){
            return sLockContent;
    }
    
	protected abstract Class<?> getAlarmReceiverClass();
	protected abstract Class<?> getSmsAckService();
	protected abstract Class<?> getLockScreenClass();

    /**
     * @param status - Ack status
     * @param message - Ack message content
     **/
    protected void queueAck(String status,  String message){
    	Log.d(TAG, "Queuing ack to server");
		try {
			// Every ack from this service is sent as type "lock". A QueueException is only logged,
			// so the caller never sees the failure.
			SmsUtil.queueAck(getApplicationContext(), "lock", status, message);
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}
	}

	public void onDestroy() {
		// Releases the wake lock that was acquired under the same tag before the service was
		// started.
		AppState.releaseLock("com.renratro.android.wakelock.lock.service");
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		super.onDestroy();
	}
	
	

}
