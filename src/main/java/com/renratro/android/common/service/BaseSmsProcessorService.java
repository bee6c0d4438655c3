/*
 * Drains a persistent queue of SMS-delivered commands and dispatches each one either to abstract
 * device actions that a subclass supplies (lock, wipe, alert, locate, sync, unlock) or to shared
 * helpers (reset, check-in, log upload, app message, action-queue poll). Each entry is peeked,
 * handled, then removed in a finally block, so an entry whose handler throws is still dropped once
 * a failure ack has been queued and the ack service started. After the queue is empty, one
 * property-exchange sync runs if any lock or wipe entry asked for it. The hosting Service then
 * stops itself and releases the processor wake lock.
 */
package com.renratro.android.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.interfaces.NotificationInterface;
import com.renratro.android.util.ExceptionUtil;
import com.renratro.android.util.LoggerUtil;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSmsProcessorService implements NotificationInterface
{
	private static final String TAG = BaseSmsProcessorService.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSmsProcessorService.class);

	/**
	 * Commands are matched case-insensitively against element 0 of each queue entry, except
	 * MESSAGETYPE_APP_MESSAGE, which must match exactly.
	 */
	public static final String MESSAGETYPE_APP_MESSAGE = "msg";
	public static final String MESSAGETYPE_POLLACTIONQUEUE = "poll_action_queue";
	public static final String MESSAGETYPE_ALERT = "soundalert";
	public static final String MESSAGETYPE_DELETE = "delete";
	public static final String MESSAGETYPE_RESET = "reset";
	public static final String MESSAGETYPE_LOCK = "lock";
	public static final String MESSAGETYPE_UNLOCK = "unlock";
	public static final String MESSAGETYPE_WIPE = "wipe";
	public static final String MESSAGETYPE_WIPE_ALL = "wipeall";
	public static final String MESSAGETYPE_GPS_REFRESH = "gpsrefresh";
	public static final String MESSAGETYPE_CHECKIN = "checkin";
	public static final String MESSAGETYPE_SENDLOGS = "SendLogs";
	public static final String MESSAGETYPE_SYNC = "sync";

	/**
	 * Supplies the application context, starts the ack and sync services, and is stopped at the
	 * end of onStart.
	 */
	private Service smsService = null;

	public BaseSmsProcessorService(Service service)
	{
		this.smsService = service;
	}

	/**
	 * Ignores intent and startId and takes all of its work from the persisted queue.
	 */
	public void onStart(Intent intent, int startId)
	{
		s_logger.debug("about to start service");

		Context applicationContext = smsService.getApplicationContext();
		boolean doPropertyExchangeSync = false;
		AppPrefs mAppPrefs = new AppPrefs(applicationContext);

		// Stays null if retrieval fails, which skips the loop but still reaches stopSelf and the
		// wake-lock release.
		PersistentQueue<String[]> smsQueue = null;
		try
		{
			smsQueue = SmsUtil.retrieveSmsQueue(applicationContext);
		} catch (QueueException e)
		{
			s_logger.error("Failed to retrieve sms queue", e);
		}

		if (smsQueue != null)
		{
			while (!smsQueue.isEmpty())
			{
				// Peek rather than poll keeps the entry stored until it has been handled. Element
				// 1 carries the text for an app message.
				String[] smsQueueObj = smsQueue.peek();
				String command = smsQueueObj[0];
				// This label goes into a failure ack. It stays "unknown" for checkin, reset,
				// unlock, app message and poll, since those branches never set it.
				String operation = "unknown";
				try
				{
					if (command.equalsIgnoreCase(MESSAGETYPE_SYNC))
					{
						operation = MESSAGETYPE_SYNC;
						syncPhone(applicationContext);
					}else if (command.equalsIgnoreCase(MESSAGETYPE_LOCK))
					{
						operation = MESSAGETYPE_LOCK;
						lockPhone(applicationContext, true);
						// The sync is deferred through this flag, so several lock or wipe entries
						// lead to a single sync after the loop.
						doPropertyExchangeSync = true;
					} else if (command.equalsIgnoreCase(MESSAGETYPE_ALERT))
					{
						operation = MESSAGETYPE_ALERT;
						alertPhone(applicationContext);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_WIPE))
					{
						operation = MESSAGETYPE_WIPE;

						// The device is locked without an ack before the wipe runs.
						lockPhone(applicationContext, false);

						wipePhone(applicationContext, mAppPrefs);

						doPropertyExchangeSync = true;
					} else if (command.equalsIgnoreCase(MESSAGETYPE_DELETE))
					{
						// Delete reports as a wipe but, unlike wipe, skips the lock step.
						operation = MESSAGETYPE_WIPE;
						wipePhone(applicationContext, mAppPrefs);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_SENDLOGS))
					{
						operation = MESSAGETYPE_SENDLOGS;
						LoggerUtil.sendLogsToServer();
					} else if (command.equalsIgnoreCase(MESSAGETYPE_GPS_REFRESH))
					{
						operation = MESSAGETYPE_GPS_REFRESH;
						locatePhone(applicationContext);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_CHECKIN))
					{
						checkIn(applicationContext);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_RESET))
					{
						reset(applicationContext);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_UNLOCK))
					{
						unlockPhone(applicationContext);
					} else if (command.equals(MESSAGETYPE_APP_MESSAGE))
					{
						setAppMessageNotification(applicationContext, smsQueueObj[1]);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_POLLACTIONQUEUE))
					{
						pollActionQueue(applicationContext);
					} else
					{
						// An unknown command only logs a warning; nothing is thrown, so no ack is
						// sent.
						operation = command;
						s_logger.warn("Unexpected command: [" + command + "]");
					}
				} catch (Throwable t)
				{
					s_logger.info("Failed operation", t);

					String status = "failure";
					String content = "Failed to start operation: " + ExceptionUtil.getStackTraceAsString(t);

					try
					{
						SmsUtil.queueAck(applicationContext, operation, status, content);
						// This runs only after queueAck succeeds; a QueueException skips both the
						// wake lock and the ack service start.
						AppState.acquireLock(applicationContext, "com.renratro.android.wakelock.sms.ack.service", PowerManager.PARTIAL_WAKE_LOCK);
						smsService.startService(new Intent(applicationContext, getSmsAckService()));
					} catch (QueueException e)
					{
						s_logger.error("Failed to queue ack", e);
					}
				} finally
				{
					try
					{
						// This runs after both success and failure, so every peeked entry is
						// removed once.
						smsQueue.remove();
					} catch (IOException e)
					{
						s_logger.error("Failed to pop from sms queue", e);
					}
				}
			}
		}

		if (doPropertyExchangeSync)
		{
			doPropertyExchangeSync(applicationContext);
		}
		smsService.stopSelf();
		// This releases the processor tag, which differs from the tags used for the ack and
		// property-exchange services.
		AppState.releaseLock("com.renratro.android.wakelock.sms.processor.service");
	}

	private void reset(Context applicationContext)
	{
		AppState.resetEverything(applicationContext);
	}

	/**
	 * Unlike lock or wipe, check-in starts the sync at once instead of setting the deferred flag.
	 */
	protected void checkIn(Context applicationContext)
	{
		if(getPropertyExchangeSyncService() != null)
		{
			doPropertyExchangeSync(applicationContext);
		}
	}

	/**
	 * A null service class from the subclass turns the sync off; no wake lock is taken in that
	 * case.
	 */
	public void doPropertyExchangeSync(Context applicationContext)
	{
		if(getPropertyExchangeSyncService() != null)
		{
			Intent propExchangeSync = new Intent(applicationContext,getPropertyExchangeSyncService());
			AppState.acquireLock(applicationContext, "com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
			smsService.startService(propExchangeSync);
		}
	}

	/**
	 * Starts the check-in service through the application context, without taking a wake lock.
	 */
	private void pollActionQueue(Context applicationContext)
	{
		s_logger.debug("about to poll action queue");
		Intent i = new Intent(applicationContext, getCheckInService());
		applicationContext.startService(i);
	}

	/**
	 * The message becomes both title and body. Nothing happens when no notification data exists.
	 * The fields reach setNotification only if getNotificationData returns the same object on each
	 * call.
	 */
	private void setAppMessageNotification(Context applicationContext, String message)
	{
		if(getNotificationData(applicationContext) != null)
		{
			
			getNotificationData(applicationContext).mNotificationTitleString = message;
			getNotificationData(applicationContext).mNotificationBodyString = message;
	
			AppState.setNotification(getNotificationData(applicationContext));
		}

	}

	protected abstract Class<?> getCheckInService();

	protected abstract Class<?> getSmsAckService();

	protected abstract void locatePhone(Context applicationContext);

	protected abstract void wipePhone(Context applicationContext, AppPrefs appPrefs);

	protected abstract void alertPhone(Context applicationContext);

	/**
	 * When sendAck is false, as in the wipe path, the lock is applied without an acknowledgement.
	 */
	protected abstract void lockPhone(Context applicationContext, boolean sendAck);

	protected abstract void unlockPhone(Context applicationContext);

	protected abstract void syncPhone(Context applicationContext);
	
	protected abstract Class<?> getPropertyExchangeSyncService();

}
