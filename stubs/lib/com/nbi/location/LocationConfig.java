/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. LocationConfig: the provider options; the Wi-Fi probe
 * flag is kept but nothing collects probes.
 */
package com.nbi.location;

public class LocationConfig
{
	private boolean f_collectWiFiProbes;

	public static LocationConfig createLocationConfig()
	{
		return new LocationConfig();
	}

	public void setCollectWiFiProbes(boolean collect)
	{
		f_collectWiFiProbes = collect;
	}
}
