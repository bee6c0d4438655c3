/*
 * Stand-in for microproperties (net.sf.microproperties, part of microlog), which the published
 * microlog-logger-core 2.3.2 holds; the stand-in for microlog replaces that whole, so this is part
 * of it. Only what the app calls is provided. Properties: a key=value configuration read
 * from a stream in java.util.Properties format.
 */
package net.sf.microproperties;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * String keys and values loaded from a properties file.
 */
public class Properties
{
	private static final String TAG = "Properties";

	private final java.util.Properties f_properties = new java.util.Properties();

	public Properties()
	{
	}

	/**
	 * Adds the key=value pairs of a stream ("#" and "!" start comments), then closes the stream.
	 * A read error is reported to android.util.Log; pairs read before it are kept.
	 *
	 * @param stream
	 *            the properties text, ISO-8859-1; null loads nothing
	 */
	public void load(InputStream stream)
	{
		if (stream == null)
		{
			return;
		}
		try
		{
			f_properties.load(stream);
		}
		catch (IOException e)
		{
			Log.w(TAG, "Could not read properties", e);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException ignored)
			{
				// Nothing left to do with the stream.
			}
		}
	}

	/**
	 * @param key
	 *            the key
	 * @return its value with surrounding blanks removed, or <code>null</code> if the key is absent
	 */
	public String getProperty(String key)
	{
		String value = f_properties.getProperty(key);
		return (value != null) ? value.trim() : null;
	}
}
