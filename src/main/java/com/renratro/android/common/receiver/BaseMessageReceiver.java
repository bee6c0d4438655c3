package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.gsm.SmsMessage;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.thread.UncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This receiver receives the Intent when a incoming SMS or C2DM message is received. It starts a service to process
 * the incoming message.
 */
public abstract class BaseMessageReceiver extends BroadcastReceiver
{
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String DATA_SMS_RECEIVED_ACTION = "android.intent.action.DATA_SMS_RECEIVED";
    private static final String C2DM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String C2DM_MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static final Logger s_logger = LoggerFactory.getLogger(BaseMessageReceiver.class);

    protected boolean isPortDirectedSMS()
    {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        s_logger.debug("**message recevied**");

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

        AppPrefs mAppPrefs = new AppPrefs(context);
        String action = intent.getAction();

        if (mAppPrefs.getSetupComplete())
        {
            if ((action.equals(SMS_RECEIVED_ACTION) && !isPortDirectedSMS())
                    || (action.equals(DATA_SMS_RECEIVED_ACTION) && isPortDirectedSMS()))
            {
                List<SmsMessage> smsMessageList = getMessagesFromIntent(intent);

                for (SmsMessage smsMessage : smsMessageList)
                {
                    String[] messageParts;
                    if (isPortDirectedSMS())
                    {
                        messageParts = smsMessage.getMessageBody().split(":");
                    }
                    else
                    {
                        messageParts = smsMessage.getDisplayMessageBody().split(":");
                    }
                    boolean bAppMsg = handleMessage(context, mAppPrefs, messageParts);
                    if (bAppMsg && !isPortDirectedSMS())
                    {
                        try
                        {
                            deleteSMS(context, mAppPrefs.getSmsSender());
                        }
                        catch (Exception e)
                        {
                            s_logger.error("Failed to delete sms from inbox", e);
                        }

                        if (AppState.getSDKVersion() >= Build.VERSION_CODES.DONUT)
                        {
                            abortBroadcast();
                        }
                    }
                }
            }
            else if (action.equals(C2DM_MESSAGE_ACTION))
            {
                if (intent.getExtras() != null)
                {
                    String message = (String) intent.getExtras().get(mAppPrefs.getC2DMMessageKey());

                    if (message != null)
                    {
                        String[] messageParts;
                        if (message.contains(":"))
                        {
                            messageParts = new String[3];
                            String[] messagePartsTmp = message.split(":");

                            messageParts[0] = messagePartsTmp[0];
                            messageParts[2] = messagePartsTmp[1]; // extra parameter
                        }
                        else
                        {
                            messageParts = new String[2];
                            messageParts[0] = message;
                        }
                        messageParts[1] = mAppPrefs.getHandshakeToken();
                        handleMessage(context, mAppPrefs, messageParts);
                    }
                }
            }
        }

        if (action.equals(C2DM_REGISTRATION_ACTION))
        {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");

            if ((error != null) || (unregistered != null))
            {
                // Registration failed
                mAppPrefs.setC2DMHandshakeToken(null);
            }
            else
            {
                mAppPrefs.setC2DMHandshakeToken(intent.getStringExtra("registration_id"));
            }

            handleMessage(context, mAppPrefs,
                    new String[] { "checkin", mAppPrefs.getHandshakeToken() });
        }
    }

    private boolean handleMessage(Context context, AppPrefs appPreferences, String[] messageParts)
    {
        boolean handled = true;
        String command = "";
        String handshakeToken = "";
        String extra = "";

        if (messageParts != null)
        {
            if (messageParts.length > 0)
            {
                command = messageParts[0];
            }
            if (messageParts.length > 1)
            {
                handshakeToken = messageParts[1];
            }
            if (messageParts.length > 2)
            {
                extra = messageParts[2];
            }
        }

        s_logger.debug("Command: [" + command + "]");
        s_logger.debug("Message Extra: [" + extra + "]");

        if (handshakeToken.equals(appPreferences.getHandshakeToken()))
        {
            boolean doOnlyMessagePoll = false;

            if (appPreferences.getFeatures() == AppConstants.FEATURE_MESSAGE_POLL)
            {
                doOnlyMessagePoll = true;
            }

            try
            {
                if (!doOnlyMessagePoll || "poll_action_queue".equals(command))
                {
                    SmsUtil.queueSms(context, command, extra);
                }
            }
            catch (QueueException e)
            {
                s_logger.error("Failed to queue incoming sms", e);
            }

            AppState.acquireLock(context, "com.renratro.android.wakelock.sms.processor.service", PowerManager.PARTIAL_WAKE_LOCK);
            // start SMSProcessorService to process the SMS
            context.startService(new Intent(context, getSmsProcessorService()));
        }
        else
        {
            s_logger.warn("Invalid handshake token. Ignoring.");
            handled = false;
        }

        return handled;
    }

    /**
     * Utility method to delete transient sms so the user does not see it.
     * 
     * @param context
     * @param smsAddress
     */
    public void deleteSMS(Context context, String smsAddress)
    {
        Uri smsUri = Uri.parse("content://sms/inbox");
        Cursor cursor = context.getContentResolver().query(smsUri, new String[] { "thread_id" },
                "address=?", new String[] { smsAddress }, null);
        try
        {
            while (cursor.moveToNext())
            {
                int threadId = cursor.getInt(0);
                s_logger.info("Deleting sms thread: " + threadId);

                smsUri = Uri.parse("content://sms/conversations/" + threadId);
                context.getContentResolver().delete(smsUri, null, null);
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Utility method to extract all incoming messages form an technology-specific intent.
     * 
     * @param intent
     * @return the messages contained in the intent's PDUs
     */
    private List<SmsMessage> getMessagesFromIntent(Intent intent)
    {
        List<SmsMessage> retVal = new ArrayList<SmsMessage>();

        Bundle bundle = intent.getExtras();
        Object[] pduArray = null;
        if (bundle != null)
        {
            pduArray = (Object[]) bundle.get("pdus");
        }

        if (pduArray != null)
        {
            byte[] pdu = null;
            for (int i = 0; i < pduArray.length; i++)
            {
                pdu = (byte[]) pduArray[i];
                SmsMessage message = SmsMessage.createFromPdu(pdu);

                retVal.add(message);
            }
        }

        return retVal;
    }

    protected abstract Class<?> getSmsProcessorService();
}
