package com.renratro.android.locate.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.AckModule;
import com.renratro.android.base.LocationModule;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.persistent.LocationStore;

import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Uploads the stored location fixes and deletes the ones sent. Started by the sync alarm, and by
 * the location service (action "…intent.location.sync") after a fix a command asked for. A failed
 * upload keeps the fixes for the next run.
 */
public abstract class BaseLocationSyncService extends IntentService {
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLocationSyncService.class);
	protected AppPrefs mAppPrefs;

	public BaseLocationSyncService() {
		super("LocationSyncServiceWorkerThread");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new AppPrefs(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			sendLocations();
		} catch (Throwable t) {
			s_logger.error("Failed to send locations", t);
		} finally {
			// Only a run from the sync alarm sets the next one, and only while location is on.
			if (!"com.renratro.android.intent.location.sync".equals(intent.getAction()) && mAppPrefs.getLocationEnable()) {
				LocateAlarmUtil.setLocationSyncAlarm(getApplicationContext(), mAppPrefs.getGPSDefaultSyncTime(),
						getAlarmReceiver());
			}
			AppState.releaseLock("com.renratro.android.wakelock.location.sync.service");
		}
	}

	private void sendLocations() throws Exception {
		LocationStore store = new LocationStore(getApplicationContext());
		List<LocationDao> locations;
		// The location service saves under the same lock, so no fix is read half written.
		synchronized (LocationStore.class) {
			locations = store.retrieveAllLocations();
		}
		if (locations.isEmpty()) {
			return;
		}
		AckModule ackModule = (AckModule) ApplicationManager.getInstance().retrieveModule(AckModule.class);
		new LocationModule(ackModule.getJabberServiceDao(), ackModule.getResourceBundle())
				.performLocationSync(locations, true);
		s_logger.info("Sent " + locations.size() + " locations");
		synchronized (LocationStore.class) {
			// Fixes saved while the upload ran follow the ones sent; they are kept (with their
			// time of saving).
			List<LocationDao> all = store.retrieveAllLocations();
			store.deleteAllLocations();
			for (LocationDao later : all.subList(Math.min(locations.size(), all.size()), all.size())) {
				store.saveLocation(later);
			}
		}
	}

	protected abstract Class<?> getLockService();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract Class<?> getWipeService();

	/**
	 * @return the alarm receiver the next sync alarm is sent to
	 */
	protected abstract Class<?> getAlarmReceiver();
}
