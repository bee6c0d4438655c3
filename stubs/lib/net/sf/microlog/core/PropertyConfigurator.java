/*
 * Stand-in for microlog (net.sf.microlog), a logging library: the published microlog-logger-core
 * 2.3.2 lacks calls the code makes, so this replaces it whole.
 * Only what the app calls is provided. PropertyConfigurator: reads the root level from the
 * raw/logger resource's "microlog.level" key; no other key is read.
 */
package net.sf.microlog.core;

import android.content.Context;
import android.util.Log;

import net.sf.microproperties.Properties;

/**
 * Applies a logging configuration.
 */
public class PropertyConfigurator
{
	/** Key of the root level, for example microlog.level=DEBUG. */
	public static final String LEVEL_KEY = "microlog.level";

	private static final String TAG = "PropertyConfigurator";

	public PropertyConfigurator()
	{
	}

	/**
	 * Sets the root level from {@link #LEVEL_KEY}. A missing key leaves the level as it is; a value
	 * that names no level is reported to android.util.Log and also leaves it as it is.
	 *
	 * @param properties
	 *            the loaded configuration
	 * @param context
	 *            the application; not used, as the configuration needs nothing from it
	 */
	public void configure(Properties properties, Context context)
	{
		if (properties == null)
		{
			return;
		}
		String value = properties.getProperty(LEVEL_KEY);
		if (value == null)
		{
			return;
		}
		Level level = Level.stringToLevel(value);
		if (level != null)
		{
			LoggerFactory.setRootLevel(level);
		}
		else
		{
			Log.w(TAG, "Unknown " + LEVEL_KEY + " value: " + value);
		}
	}
}
