/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. LocationProvider: hands on to Android's LocationManager,
 * so fixes come from the device. Starting requests updates from the GPS and network providers
 * that are on and then passes on the newest last known fix (the SDK's cached fix); each update
 * reaches the listener as an NBI Location, on the main thread.
 */
package com.nbi.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nbi.common.NBIContext;

import java.util.HashMap;
import java.util.Map;

public class LocationProvider
{
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager f_manager;
	private final Map<LocationListener, android.location.LocationListener> f_relays =
			new HashMap<LocationListener, android.location.LocationListener>();

	private LocationProvider(NBIContext context)
	{
		f_manager = (LocationManager) context.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationProvider getInstance(NBIContext context, LocationConfig config)
	{
		return new LocationProvider(context);
	}

	public synchronized void startReceivingFixes(final LocationListener listener) throws LocationException
	{
		if (f_relays.containsKey(listener))
			return;
		final android.location.LocationListener relay = new android.location.LocationListener()
		{
			@Override
			public void onLocationChanged(android.location.Location location)
			{
				listener.locationUpdated(new Location(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				listener.providerStateChanged(status);
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}
		};
		android.location.Location last = null;
		boolean any = false;
		for (String provider : PROVIDERS)
		{
			if (!f_manager.isProviderEnabled(provider))
				continue;
			any = true;
			f_manager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
			android.location.Location known = f_manager.getLastKnownLocation(provider);
			if (known != null && (last == null || known.getTime() > last.getTime()))
				last = known;
		}
		if (!any)
			throw new LocationException("No location provider enabled");
		f_relays.put(listener, relay);
		if (last != null)
		{
			final android.location.Location fix = last;
			// Posted, so the listener never hears a fix before this call has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (isReceiving(listener, relay))
						relay.onLocationChanged(fix);
				}
			});
		}
	}

	public synchronized void stopReceivingFixes(LocationListener listener) throws LocationException
	{
		android.location.LocationListener relay = f_relays.remove(listener);
		if (relay != null)
			f_manager.removeUpdates(relay);
	}

	public synchronized void onDestroy() throws LocationException
	{
		for (android.location.LocationListener relay : f_relays.values())
			f_manager.removeUpdates(relay);
		f_relays.clear();
	}

	private synchronized boolean isReceiving(LocationListener listener, android.location.LocationListener relay)
	{
		return f_relays.get(listener) == relay;
	}
}
