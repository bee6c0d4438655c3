package com.renratro.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil
{
	/**
	 * Returns what {@link Throwable#printStackTrace()} would print: the throwable, its stack
	 * frames and its causes.
	 * 
	 * @param throwable
	 *            the throwable
	 * @return the printed stack trace, or "null" for <code>null</code>
	 */
	public static String getStackTraceAsString(Throwable throwable)
	{
		if (throwable == null)
		{
			return "null";
		}

		final StringWriter stackTrace = new StringWriter();
		final PrintWriter writer = new PrintWriter(stackTrace);
		throwable.printStackTrace(writer);
		writer.flush();
		return stackTrace.toString();
	}
}
