package com.renratro.android.locate.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.exception.LocationException;
import com.renratro.android.exception.QueueException;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.persistent.LocationStore;

import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Takes one location fix per run and stores it. A run is started by the get alarm or by a
 * gpsrefresh command (extra "smsInvoked"); starts that arrive during a run share its fix.
 * 
 * The run ends with the first fix saved or after FIX_TIMEOUT. A command's run then uploads the fix
 * through the location sync service and acknowledges the command; an alarm's run sets the next get
 * alarm while location is on. Subclasses may take fixes from another provider by overriding
 * registerListener and removeListener and passing each fix to saveLocation.
 */
public abstract class BaseLocationService extends Service {
	protected static final Logger s_logger = LoggerFactory.getLogger(BaseLocationService.class);
	private static final long FIX_TIMEOUT = 2 * 60 * 1000; // 2 minutes

	protected AppPrefs mAppPrefs;
	private LocationManager mLocationManager;
	private final Handler mHandler = new Handler();
	private boolean mRunning = false;
	private boolean mSmsInvoked = false;
	private boolean mAlarmInvoked = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			LocationDao dao = new LocationDao();
			dao.provider = location.getProvider();
			dao.latitude = location.getLatitude();
			dao.longitude = location.getLongitude();
			dao.accuracy = location.getAccuracy();
			dao.altitude = location.getAltitude();
			dao.timestamp = location.getTime();
			try {
				saveLocation(dao);
			} catch (Exception e) {
				s_logger.warn("Failed to save location", e);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			s_logger.info("No location fix in time");
			endRun(null);
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new AppPrefs(this);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		boolean smsInvoked = intent != null && intent.getBooleanExtra("smsInvoked", false);
		mSmsInvoked |= smsInvoked;
		mAlarmInvoked |= !smsInvoked;
		if (mRunning) {
			return;
		}
		mRunning = true;
		// Alarm runs are skipped while the battery is below the chosen level; commands always run.
		if (!smsInvoked && getBatteryLevel() < mAppPrefs.getGPSBatteryLevel()) {
			s_logger.info("Battery low, no location check");
			endRun(null);
			return;
		}
		// The timeout is armed first, so a fix arriving at once still cancels it.
		mHandler.postDelayed(mTimeout, FIX_TIMEOUT);
		try {
			registerListener();
		} catch (Exception e) {
			s_logger.error("Failed to request location updates", e);
			endRun(null);
		}
	}

	@Override
	public void onDestroy() {
		if (mRunning) {
			mHandler.removeCallbacks(mTimeout);
			removeListener();
			AppState.releaseLock("com.renratro.android.wakelock.location.service");
		}
		super.onDestroy();
	}

	/**
	 * Requests updates from the GPS and network providers that are on.
	 */
	protected void registerListener() throws Exception {
		boolean requested = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
				requested = true;
			}
		}
		if (!requested) {
			throw new LocationException("No location provider enabled");
		}
	}

	/**
	 * May be called more than once.
	 */
	protected void removeListener() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * Stores the fix, records the time of the last location check and ends the run.
	 */
	protected void saveLocation(LocationDao location) throws LocationException {
		// The location sync service reads and deletes under the same lock.
		synchronized (LocationStore.class) {
			new LocationStore(getApplicationContext()).saveLocation(location);
		}
		mAppPrefs.setLastLocationTime(new Date());
		endRun(location);
	}

	private void endRun(LocationDao location) {
		if (!mRunning) {
			return;
		}
		mHandler.removeCallbacks(mTimeout);
		removeListener();
		if (mSmsInvoked) {
			if (location != null) {
				// Upload the fix at once; the wake lock is released by the sync service.
				AppState.acquireLock(this, "com.renratro.android.wakelock.location.sync.service",
						PowerManager.PARTIAL_WAKE_LOCK);
				startService(new Intent("com.renratro.android.intent.location.sync").setPackage(getPackageName()));
			}
			queueAck(location == null ? SmsUtil.STATUS_FAILED : SmsUtil.STATUS_SUCCESS_LOCATIONS,
					location == null ? "Failed to get a location fix"
							: "location=" + location.latitude + "," + location.longitude);
			if (storeRecentEventsEnabled()) {
				mAppPrefs.setLastRecoveryEvent(getSentLocationToServerString());
			}
		}
		if (mAlarmInvoked && mAppPrefs.getLocationEnable()) {
			LocateAlarmUtil.setLocationGetAlarm(getApplicationContext(), mAppPrefs.getGPSBackupTime(),
					getAlarmReceiverClass());
		}
		mRunning = false;
		mSmsInvoked = false;
		mAlarmInvoked = false;
		AppState.releaseLock("com.renratro.android.wakelock.location.service");
		stopSelf();
	}

	private void queueAck(int status, String content) {
		try {
			SmsUtil.queueAck(getApplicationContext(), new SmsUtil.AckDTO("gpsrefresh", SmsUtil.getAckStatus(status),
					content, System.currentTimeMillis()));
			// The ack service's wake lock is taken before that service is started.
			AppState.acquireLock(this, "com.renratro.android.wakelock.sms.ack.service", PowerManager.PARTIAL_WAKE_LOCK);
			startService(new Intent(getApplicationContext(), getSmsAckService()));
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}
	}

	/**
	 * @return the battery level in percent, or 100 when it is not known
	 */
	private int getBatteryLevel() {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return 100;
		}
		return battery.getIntExtra("level", 100) * 100 / battery.getIntExtra("scale", 100);
	}

	protected abstract Class<?> getLockService();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract Class<?> getWipeService();

	/**
	 * @return true to record getSentLocationToServerString() as the last recovery event
	 */
	protected abstract boolean storeRecentEventsEnabled();

	/**
	 * @return the alarm receiver the next get alarm is sent to
	 */
	protected abstract Class<?> getAlarmReceiverClass();

	/**
	 * @return the service that sends the queued command acks
	 */
	protected abstract Class<?> getSmsAckService();

	protected abstract String getSentLocationToServerString();
}
