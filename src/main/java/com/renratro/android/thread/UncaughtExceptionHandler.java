package com.renratro.android.thread;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Default handler for uncaught exceptions: logs the exception, then hands it to the handler that
 * was the default before the first of these was created (on Android, the platform's, which
 * reports the crash and ends the process). It may be installed any number of times; it never
 * hands an exception on to another instance of itself.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final Logger s_logger = LoggerFactory.getLogger(UncaughtExceptionHandler.class);

	private static final Object s_lock = new Object();
	private static Thread.UncaughtExceptionHandler s_previousHandler;
	private static boolean s_previousHandlerKnown = false;

	public UncaughtExceptionHandler()
	{
		synchronized (s_lock)
		{
			// Only the first instance records the handler it replaces: once one of these is
			// installed, the current default is no longer the original.
			if (!s_previousHandlerKnown)
			{
				final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
				s_previousHandler = (current instanceof UncaughtExceptionHandler) ? null : current;
				s_previousHandlerKnown = true;
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		try
		{
			s_logger.fatal("Uncaught exception in thread \"" + thread.getName() + "\"", throwable);
		}
		catch (Throwable t)
		{
			// Logging must not keep the exception from reaching the previous handler.
		}

		final Thread.UncaughtExceptionHandler previous;
		synchronized (s_lock)
		{
			previous = s_previousHandler;
		}
		if (previous != null)
		{
			previous.uncaughtException(thread, throwable);
		}
		else
		{
			// No handler was installed before: print the trace as the thread group would.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace(System.err);
		}
	}
}
