package com.renratro.android.common.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.AckModule;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends queued SMS acks to the server in queue order. Any failure stops the run and schedules one
 * retry alarm.
 */
public abstract class BaseSmsAckService extends IntentService {
    private static final long RETRY_DELAY = 2 * 60 * 1000; // 2 minutes
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSmsAckService.class);
    protected AppPrefs mAppPrefs;

    /**
     * Override to get the class of the alarm receiver to use for waking up and sending pending acks
     *
     * @return Class of the alarm receiver
     */
    protected abstract Class<?> getAlarmReceiver();

    public BaseSmsAckService() {
        super("SmsAckServiceWorkerThread");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppPrefs = new AppPrefs(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Throwable is caught so that any failure in the worker is only logged.
            _onHandleIntent(intent);
        } catch (Throwable t) {
            s_logger.error("OnHandleIntent method failed", t);
        }
    }

    private void _onHandleIntent(Intent intent) {

        PersistentQueue<SmsUtil.AckDTO> q = null;
        try {
            q = SmsUtil.retrieveAckQueue(getApplicationContext());
        } catch (QueueException e) {
            s_logger.error("Failed to retrieve ack queue", e);
        }

        if (q != null) {
            boolean tryAgain = false;
            try {
                while (!q.isEmpty()) {
                    // Peek, then remove after the send. A failed send leaves the ack at the head,
                    // so it is retried first.
                    SmsUtil.AckDTO ack = q.peek();
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("Sending ack back to server: " + ack);
                    }
                    AckModule ackModule = ApplicationManager.getInstance().retrieveModule(AckModule.class);

                    ackModule.performSmsAck(ack.operation, ack.status, ack.content, ack.timestamp, true);
                    try {
                        q.remove();
                    } catch (IOException ex) {
                        s_logger.error("Failed to remove message from queue", ex);
                    }
                }
            } catch (Throwable t) {
                s_logger.error("Failed to send ack to server", t);
                // The acks still in the queue stay persisted for the retry.
                tryAgain = true;
            }

            if (true == tryAgain) {
                Intent alarmIntent = new Intent("com.renratro.android.alarm.sms.ack", null,
                        getApplicationContext(), getAlarmReceiver());
                // FLAG_CANCEL_CURRENT with request code 0 replaces any pending retry, so only one
                // retry alarm exists at a time.
                PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP fires two minutes later even if the device is asleep.
                am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY, sender);
            }
        } else {
            s_logger.warn("AckQueue is null");
        }

        // release wakelock
        AppState.releaseLock("com.renratro.android.wakelock.sms.ack.service");
    }

}
