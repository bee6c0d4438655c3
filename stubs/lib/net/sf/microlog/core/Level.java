/*
 * Stand-in for microlog (net.sf.microlog), a logging library: the published microlog-logger-core
 * 2.3.2 lacks calls the code makes, so this replaces it whole.
 * Only what the app calls is provided. Level: the logging levels, ordered from TRACE (lowest)
 * to FATAL (highest), and a parser from their names.
 */
package net.sf.microlog.core;

import java.util.Locale;

/**
 * A logging level. A message is written when its level is at or above the logger's effective
 * level.
 */
public final class Level
{
	public static final Level TRACE = new Level(0, "TRACE");
	public static final Level DEBUG = new Level(1, "DEBUG");
	public static final Level INFO = new Level(2, "INFO");
	public static final Level WARN = new Level(3, "WARN");
	public static final Level ERROR = new Level(4, "ERROR");
	public static final Level FATAL = new Level(5, "FATAL");

	private static final Level[] ALL = { TRACE, DEBUG, INFO, WARN, ERROR, FATAL };

	private final int f_value;
	private final String f_name;

	private Level(int value, String name)
	{
		f_value = value;
		f_name = name;
	}

	/**
	 * @return the level's rank; higher is more severe.
	 */
	public int toInt()
	{
		return f_value;
	}

	@Override
	public String toString()
	{
		return f_name;
	}

	/**
	 * Parses a level name such as "DEBUG". Case and surrounding blanks are ignored.
	 *
	 * @param levelString
	 *            the name of a level
	 * @return the level, or <code>null</code> when the string is null or names no level
	 */
	public static Level stringToLevel(String levelString)
	{
		if (levelString == null)
		{
			return null;
		}
		String name = levelString.trim().toUpperCase(Locale.US);
		for (Level level : ALL)
		{
			if (level.f_name.equals(name))
			{
				return level;
			}
		}
		return null;
	}
}
