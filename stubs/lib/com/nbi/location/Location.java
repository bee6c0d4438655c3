/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. Location: one fix, read from an android.location.Location.
 */
package com.nbi.location;

public class Location
{
	private final double f_latitude;
	private final double f_longitude;
	private final double f_altitude;
	private final float f_accuracy;

	Location(android.location.Location location)
	{
		f_latitude = location.getLatitude();
		f_longitude = location.getLongitude();
		f_altitude = location.getAltitude();
		f_accuracy = location.getAccuracy();
	}

	public double getLatitude()
	{
		return f_latitude;
	}

	public double getLongitude()
	{
		return f_longitude;
	}

	public double getAltitude()
	{
		return f_altitude;
	}

	public float getAccuracy()
	{
		return f_accuracy;
	}
}
