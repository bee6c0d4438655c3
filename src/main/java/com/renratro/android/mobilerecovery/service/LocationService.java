/*
 * Collects device locations using either the base service's own listener or an NBI location
 * provider. registerListener and removeListener each choose the path separately, from the SDK
 * level and the ignore-NBI preference read at call time. On the NBI path, fixes arrive at
 * NbiLocationListener, which turns each into a LocationDao and hands it to saveLocation. The API
 * key is read once in onCreate and used when the provider is first built.
 */
package com.renratro.android.mobilerecovery.service;

import android.os.Build;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.locate.service.BaseLocationService;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;
import com.nbi.common.NBIContext;
import com.nbi.location.Location;
import com.nbi.location.LocationConfig;
import com.nbi.location.LocationException;
import com.nbi.location.LocationListener;
import com.nbi.location.LocationProvider;

import java.util.Locale;

public class LocationService extends BaseLocationService
{
	/**
	 * Created on the first NBI registration and reused. removeListener sets it back to null after
	 * stopping fixes, so the next registration creates a new one.
	 */
	private NbiLocationListener mLocationListener = null;
	/**
	 * Built once per registration cycle, and set back to null alongside the listener when fixes
	 * are stopped.
	 */
	private LocationProvider mLocationProvider = null;
	/**
	 * Read from preferences in onCreate. It must be set before registerListener first builds the
	 * NBIContext.
	 */
	private String mApiKey = null;
	/**
	 * Inner class, so its callbacks can reach saveLocation and removeListener on the enclosing
	 * service.
	 */
	private class NbiLocationListener implements LocationListener
	{

		@Override
		public void locationUpdated(Location nbiLocation)
		{
			// The timestamp comes from the device clock at callback time, not from the fix.
			LocationDao location = new LocationDao();
			location.provider = "NBI";
			location.latitude = nbiLocation.getLatitude();
			location.longitude = nbiLocation.getLongitude();
			location.accuracy = nbiLocation.getAccuracy();
			location.altitude = nbiLocation.getAltitude();
			location.timestamp = System.currentTimeMillis();
			
			// Save failures are logged and swallowed, so one bad fix does not stop later updates.
			try
			{
				saveLocation(location);
			}
			catch (Exception exception)
			{
				s_logger.warn("Failed to save location", exception);
			}
		}

		@Override
		public void providerStateChanged(int status)
		{
			s_logger.info("Ignoring state change: " + status);
		}

		@Override
		public void onLocationError(int status)
		{
			// stop listening on error code 9030
			if(status == 9030)
				removeListener();
			// Logged for every status, including the one that has just caused the listener to be
			// removed.
			s_logger.info("Ignoring location error: " + status);
		}

	};
	
	/**
	 * This null, and the other null and false returns below, leave the lock, boot-lock,
	 * exchange-sync and wipe classes unset and recent-event storage off for this service.
	 */
	@Override
	protected Class<?> getLockService()
	{
		return null;
	}

	@Override
	protected Class<?> getBootLockReceiver()
	{
		return null;
	}
	
	@Override
	protected Class<?> getPropertyExchangeSyncService()
	{
		return null;
	}

	@Override
	protected Class<?> getWipeService()
	{
		return null;
	}
	
	@Override
	protected boolean storeRecentEventsEnabled()
	{
		return false;
	}

	@Override
	protected Class<?> getAlarmReceiverClass()
	{
		return AlarmReceiver.class;
	}
	
	/* (non-Javadoc)
	 * @see com.renratro.android.locate.service.BaseLocationService#getSmsAckService()
	 */
	@Override
	protected Class<?> getSmsAckService()
	{
		return SmsAckService.class;
	}
	
	/* (non-Javadoc)
	 * @see com.renratro.android.locate.service.BaseLocationService#getSentLocationToServerString()
	 */
	@Override
	protected String getSentLocationToServerString()
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		// Runs the base setup before the key is read from mAppPrefs.
		super.onCreate();
		mApiKey = mAppPrefs.getGpsNbiKey();
	}
	
	@Override
	protected void registerListener() throws Exception
	{
		// Build.VERSION.SDK holds the level as a string. Parsing it gives a number to compare
		// against ECLAIR.
		int version = Integer.parseInt(Build.VERSION.SDK);
		// Preferences are read fresh on each call, so the chosen path follows the current setting.
		AppPrefs appPreferences = new AppPrefs(getApplicationContext());
		boolean setToIgnoreNbi = appPreferences.getGpsIgnoreNbi();
		// use the base listener below SDK 5 or when set to ignore NBI
		if(true == setToIgnoreNbi || version < Build.VERSION_CODES.ECLAIR)
		{
			super.registerListener();
			return;
		}
		// The provider is built once and kept until removeListener clears it.
		if(mLocationProvider == null)
		{
			NBIContext nbiContext = new NBIContext(getApplicationContext(), mApiKey, Locale.getDefault().getLanguage());
			LocationConfig config = null;
			try
			{
				// If creating or configuring the config throws, null is passed to getInstance and
				// WiFi probe collection is not requested.
				config = LocationConfig.createLocationConfig();
				config.setCollectWiFiProbes(true);
			}
			catch (Exception e)
			{
				config = null;
			}
			mLocationProvider = LocationProvider.getInstance(nbiContext, config);
		}
		// Reusing the listener keeps the same object that removeListener later passes to
		// stopReceivingFixes.
		if(mLocationListener == null)
			mLocationListener = new NbiLocationListener();
		mLocationProvider.startReceivingFixes(mLocationListener);
	}
	
	@Override
	protected void removeListener()
	{
		int version = Integer.parseInt(Build.VERSION.SDK);
		AppPrefs appPreferences = new AppPrefs(getApplicationContext());
		boolean setToIgnoreNbi = appPreferences.getGpsIgnoreNbi();
		// use the base listener below SDK 5 or when set to ignore NBI
		if(true == setToIgnoreNbi || version < Build.VERSION_CODES.ECLAIR)
		{
			super.removeListener();
			return;
		}
		try
		{
			// The provider is stopped and destroyed only when both fields exist. Both are then set
			// to null, so the next registerListener builds a fresh provider.
			if (mLocationListener != null && mLocationProvider != null)
			{
				mLocationProvider.stopReceivingFixes(mLocationListener);
				mLocationProvider.onDestroy();
				mLocationListener = null;
				mLocationProvider = null;
			}
		}
		catch(LocationException exception)
		{
			// If stop or destroy throws, the fields are not set to null and keep their old values.
			s_logger.error("Failed to stop location manager", exception);
		}
	}
}
