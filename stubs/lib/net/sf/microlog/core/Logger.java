/*
 * Stand-in for microlog (net.sf.microlog), a logging library: the published microlog-logger-core
 * 2.3.2 lacks calls the code makes, so this replaces it whole.
 * Only what the app calls is provided. Logger: writes each message that passes the logger's
 * effective level (see LoggerFactory) to android.util.Log, tagged with the class's simple
 * name, and records it in LoggerFactory's in-memory list.
 */
package net.sf.microlog.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named logger, obtained from {@link LoggerFactory#getLogger(Class)}.
 */
public final class Logger
{
	private final String f_name;
	private final String f_tag;

	Logger(String name, String tag)
	{
		f_name = name;
		f_tag = tag;
	}

	public boolean isDebugEnabled()
	{
		return isEnabled(Level.DEBUG);
	}

	public void debug(Object message)
	{
		log(Level.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t)
	{
		log(Level.DEBUG, message, t);
	}

	public void info(Object message)
	{
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t)
	{
		log(Level.INFO, message, t);
	}

	public void warn(Object message)
	{
		log(Level.WARN, message, null);
	}

	public void warn(Object message, Throwable t)
	{
		log(Level.WARN, message, t);
	}

	public void error(Object message)
	{
		log(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t)
	{
		log(Level.ERROR, message, t);
	}

	public void fatal(Object message)
	{
		log(Level.FATAL, message, null);
	}

	public void fatal(Object message, Throwable t)
	{
		log(Level.FATAL, message, t);
	}

	// // // // // // Private

	private boolean isEnabled(Level level)
	{
		return level.toInt() >= LoggerFactory.getEffectiveLevel(f_name).toInt();
	}

	private void log(Level level, Object message, Throwable t)
	{
		if (!isEnabled(level))
		{
			return;
		}
		String text = String.valueOf(message);
		if (t != null)
		{
			StringWriter trace = new StringWriter();
			PrintWriter writer = new PrintWriter(trace);
			t.printStackTrace(writer);
			writer.flush();
			text = text + "\n" + trace.toString();
		}
		LoggerFactory.record(level, f_tag, text);
		Log.println(toPriority(level), f_tag, text);
	}

	private static int toPriority(Level level)
	{
		if (level == Level.TRACE)
		{
			return Log.VERBOSE;
		}
		if (level == Level.DEBUG)
		{
			return Log.DEBUG;
		}
		if (level == Level.INFO)
		{
			return Log.INFO;
		}
		if (level == Level.WARN)
		{
			return Log.WARN;
		}
		return Log.ERROR;
	}
}
