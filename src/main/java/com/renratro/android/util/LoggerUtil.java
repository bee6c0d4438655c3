package com.renratro.android.util;

import android.text.TextUtils;

import com.renratro.android.base.AckModule;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.util.SmsUtil;

import java.util.List;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Logging helpers: logger levels set by the server, and the upload of the app's log.
 */
public class LoggerUtil
{
	private static final Logger s_logger = LoggerFactory.getLogger(LoggerUtil.class);

	/**
	 * Sets the level of a logger. The server sends these as properties named "log" plus one
	 * character plus the logger name.
	 * 
	 * @param loggerName
	 *            full class name; empty for the root level
	 * @param level
	 *            the new level; <code>null</code> (a value that names no level) makes the logger
	 *            fall back to its parent's level again
	 */
	public static void changeLogLevel(String loggerName, Level level)
	{
		LoggerFactory.setLevel(loggerName, level);
	}

	/**
	 * Sends the log lines written so far to the server as a "SendLogs" status record (one line a
	 * log line), off the calling thread. A failure is only logged.
	 */
	public static void sendLogsToServer()
	{
		final List<String> logLines = LoggerFactory.getLogLines();

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					AckModule ackModule = (AckModule) ApplicationManager.getInstance().retrieveModule(AckModule.class);
					ackModule.performSmsAck(SmsUtil.OPERATION_SENDLOGS, SmsUtil.ACK_STATUS_SUCCESS,
							TextUtils.join("\n", logLines), System.currentTimeMillis(), true);
				}
				catch (Throwable t)
				{
					s_logger.error("Failed to send logs to server", t);
				}
			}
		}).start();
	}
}
