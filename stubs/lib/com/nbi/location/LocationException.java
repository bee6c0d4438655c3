/*
 * Stand-in for the NBI location SDK (com.nbi), a vendor library that can't be had here.
 * Only what the app calls is provided. LocationException: thrown by the provider.
 */
package com.nbi.location;

public class LocationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LocationException(String message)
	{
		super(message);
	}
}
