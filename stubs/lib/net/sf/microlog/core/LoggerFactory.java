/*
 * Stand-in for microlog (net.sf.microlog), a logging library: the published microlog-logger-core
 * 2.3.2 lacks calls the code makes, so this replaces it whole.
 * Only what the app calls, plus what the app's LoggerUtil needs, is provided.
 * LoggerFactory: hands out one Logger per class, keeps the root level (set from the raw/logger
 * resource by PropertyConfigurator) and per-logger levels set at runtime with setLevel, and
 * keeps the last MAX_LOG_LINES formatted log entries in memory (getLogLines) so that they can
 * be sent to the server.
 */
package net.sf.microlog.core;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Creates loggers and holds the logging state of the process.
 */
public final class LoggerFactory
{
	/** How many formatted entries {@link #getLogLines()} keeps; older ones are dropped. */
	public static final int MAX_LOG_LINES = 500;

	/** Root level until PropertyConfigurator sets one. */
	static final Level DEFAULT_ROOT_LEVEL = Level.DEBUG;

	private static final LoggerRepository s_repository = new LoggerRepository();
	private static final ConcurrentMap<String, Logger> s_loggers = new ConcurrentHashMap<String, Logger>();
	private static final ConcurrentMap<String, Level> s_levels = new ConcurrentHashMap<String, Level>();
	private static volatile Level s_rootLevel = DEFAULT_ROOT_LEVEL;

	private static final ArrayDeque<String> s_lines = new ArrayDeque<String>();
	private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private LoggerFactory()
	{
	}

	/**
	 * Returns the logger for a class. Its name is the class's full name; Android log lines use
	 * the class's simple name as their tag.
	 *
	 * @param clazz
	 *            the class that logs
	 * @return the same logger on every call for the same class
	 */
	public static Logger getLogger(Class<?> clazz)
	{
		String name = clazz.getName();
		Logger logger = s_loggers.get(name);
		if (logger == null)
		{
			Logger created = new Logger(name, clazz.getSimpleName());
			logger = s_loggers.putIfAbsent(name, created);
			if (logger == null)
			{
				logger = created;
			}
		}
		return logger;
	}

	/**
	 * @return the process-wide settings that hold the client id
	 */
	public static LoggerRepository getLoggerRepository()
	{
		return s_repository;
	}

	/**
	 * Sets a logger's level at runtime. The level applies to the logger whose name, its full class
	 * name (for example com.renratro.android.sync.SynchronizationManager), equals the given name.
	 * A null or empty name sets the root level, which every other logger falls back to. Loggers
	 * not created yet pick the level up when they are.
	 *
	 * @param loggerName
	 *            full class name, or null/"" for the root
	 * @param level
	 *            the new level; null removes the logger's own level so that it falls back again
	 *            (for the root it restores the default, DEBUG)
	 */
	public static void setLevel(String loggerName, Level level)
	{
		if (loggerName == null || loggerName.trim().length() == 0)
		{
			setRootLevel(level);
		}
		else if (level == null)
		{
			s_levels.remove(loggerName.trim());
		}
		else
		{
			s_levels.put(loggerName.trim(), level);
		}
	}

	/**
	 * Returns the formatted entries written so far, oldest first, at most
	 * {@link #MAX_LOG_LINES} of them. Each entry is one log call: "date time LEVEL [tag] message",
	 * followed on further lines by the stack trace when a throwable was logged.
	 *
	 * @return a copy; later logging does not change it
	 */
	public static List<String> getLogLines()
	{
		synchronized (s_lines)
		{
			return new ArrayList<String>(s_lines);
		}
	}

	// // // // // // Package-private

	static void setRootLevel(Level level)
	{
		s_rootLevel = (level != null) ? level : DEFAULT_ROOT_LEVEL;
	}

	/**
	 * The logger's own level if it has one, else the root level.
	 */
	static Level getEffectiveLevel(String name)
	{
		Level level = s_levels.get(name);
		return (level != null) ? level : s_rootLevel;
	}

	/**
	 * Formats an entry, keeps it in memory and returns it.
	 */
	static String record(Level level, String tag, String text)
	{
		synchronized (s_lines)
		{
			String line = s_dateFormat.format(new Date()) + " " + level + " [" + tag + "] " + text;
			if (s_lines.size() >= MAX_LOG_LINES)
			{
				s_lines.removeFirst();
			}
			s_lines.addLast(line);
			return line;
		}
	}
}
