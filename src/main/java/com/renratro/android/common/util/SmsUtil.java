package com.renratro.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.state.AppState;
import com.renratro.android.exception.QueueException;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;
import java.io.Serializable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsUtil {
    private static final Logger s_logger = LoggerFactory.getLogger(SmsUtil.class);
    
    /**
     * Queued entries live in files under these names; renaming either one leaves existing entries
     * unread.
     */
    private static final String SMSQUEUE_FILENAME = "SMSQUEUEV2";
    private static final String ACKQUEUE_FILENAME = "ACKQUEUE";
    
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 1;
    /**
     * Shares the value 1 with STATUS_SUCCESS, so both map to a success ack in getAckStatus.
     */
    public static final int STATUS_SAME_LOCATIONS = 1;
    public static final int STATUS_SUCCESS_LOCATIONS = 2;
    
    public static final String OPERATION_ALERT = "soundalert";
    public static final String OPERATION_LOCK = "lock";
    public static final String OPERATION_WIPE = "wipe";
    public static final String OPERATION_WIPE_ALL = "wipeall";
    public static final String OPERATION_CHECKIN = "checkin";
    public static final String OPERATION_GPS_REFRESH = "gpsrefresh";
    public static final String OPERATION_SENDLOGS = "SendLogs";
    public static final String OPERATION_SYNC = "sync";
    
    public static final String ACK_STATUS_FAILURE = "failure";
    public static final String ACK_STATUS_SUCCESS = "success";
    
    public static final String EXTRA_SEND_ACK = "sendAck";
    
    public static class AckDTO implements Serializable, Cloneable {
        /**
         * Acks are serialized into the persistent queue, so changing this or the fields can make
         * already queued acks unreadable.
         */
        private static final long serialVersionUID = 912161105409135697L;

        public String operation;
        public String status;
        public String content;
        public long timestamp;
        
        public AckDTO(String operation, String status, String content,
                long timestamp) {
            this.operation = operation;
            this.status = status;
            this.content = content;
            this.timestamp = timestamp;
        }
        
        @Override
        public Object clone() throws CloneNotSupportedException {
            // All fields are Strings or a long, so this shallow copy is enough to detach the
            // queued ack from the caller's object.
            return super.clone();
        }
        
        @Override
        public String toString() {
            String ret = "{";
            ret += "[Operation: " + operation + "]";
            ret += "[Status: " + status + "]";
            ret += "[Content: " + content + "]";
            ret += "[Timestamp: " + timestamp + "]";
            ret += "}";
            return ret;
        }
    }
    
    public static void queueAck(Context context, String operation, String status, String content) throws QueueException {
        // The ack is stored before the service is started, so the service finds it when it runs.
        queueAck(context, new AckDTO(operation, status, content, System.currentTimeMillis()));
        
        // The wake lock is taken before startService so the device can stay awake until the
        // service takes over.
        AppState.acquireLock(context, "com.renratro.android.wakelock.sms.ack.service", PowerManager.PARTIAL_WAKE_LOCK);
        Intent intent = new Intent();
        intent.setAction("com.renratro.android.intent.send.sms.ack");
        context.startService(intent);
    }
    
    public static void queueAck(Context context, AckDTO ack) throws QueueException {
        s_logger.debug("Queueing Ack: " + ack);
        
        PersistentQueue<AckDTO> queue;
        try {
            queue = PersistentQueue.retrieveQueue(context, ACKQUEUE_FILENAME);
        } catch (IOException e) {
            throw new QueueException("Failed to create ack queue", e);
        }
        
        try {
            // A copy is queued, so later changes to the caller's ack do not alter what is sent.
            queue.add((AckDTO) ack.clone());
        } catch (IOException e) {
            throw new QueueException("Failed to queue ack", e);
        } catch (CloneNotSupportedException e) {
            throw new QueueException("Failed to queue ack", e);
        }
    }
    
    public static void queueSms(Context context, String commandName, String args) throws QueueException {
        PersistentQueue<String[]> queue;
        try {
            queue = PersistentQueue.retrieveQueue(context, SMSQUEUE_FILENAME);
        } catch (IOException e) {
            throw new QueueException("Failed to create sms queue", e);
        }
        
        try {
            // Each entry is a two-element array: command name, then its arguments.
            queue.add(new String[] { commandName, args });
        } catch (IOException e) {
            throw new QueueException("Failed to queue sms", e);
        }
    }
    
    public static PersistentQueue<String[]> retrieveSmsQueue(Context context) throws QueueException {
        PersistentQueue<String[]> queue;
        try {
            queue = PersistentQueue.retrieveQueue(context, SMSQUEUE_FILENAME);
        } catch (IOException e) {
            throw new QueueException("Failed to create sms queue", e);
        }
        
        return queue;
    }
    
    public static PersistentQueue<AckDTO> retrieveAckQueue(Context context) throws QueueException {
        PersistentQueue<AckDTO> queue;
        try {
            queue = PersistentQueue.retrieveQueue(context, ACKQUEUE_FILENAME);
        } catch (IOException e) {
            throw new QueueException("Failed to create ack queue", e);
        }
        
        return queue;
    }
    
    /**
     * STATUS_UNKNOWN and any unlisted value map to failure.
     */
    public static String getAckStatus(int status) {
        switch (status) {
            case STATUS_FAILED : return ACK_STATUS_FAILURE; 
            case STATUS_SUCCESS_LOCATIONS: return ACK_STATUS_SUCCESS;
            case STATUS_SAME_LOCATIONS : return ACK_STATUS_SUCCESS;
            default: 
                return ACK_STATUS_FAILURE;
        }
    }
}
