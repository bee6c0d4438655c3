/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. LocationListener: receives the provider's fixes.
 */
package com.nbi.location;

public interface LocationListener
{
	void locationUpdated(Location location);

	void providerStateChanged(int status);

	void onLocationError(int status);
}
