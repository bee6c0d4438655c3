package com.renratro.android.common.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renratro.android.base.ProgressUpdater;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class DefaultProgressUpdater implements ProgressUpdater
{
    private static final Logger s_logger = LoggerFactory.getLogger(DefaultProgressUpdater.class);

    private final Handler f_handler;

    public DefaultProgressUpdater(Handler handler)
    {
        f_handler = handler;
    }

    /** {@inheritDoc} */
    @Override
    public void updateProgress(float percentComplete, String progressMessage)
    {
        s_logger.debug("Updating progress: [%Complete: " + percentComplete + "][Message: " + progressMessage + "]");

        Bundle data = new Bundle();
        data.putFloat(ProgressCallback.MESSAGEKEY_PERCENTCOMPLETE, percentComplete);
        data.putString(ProgressCallback.MESSAGEKEY_PROGRESSMESSAGE, progressMessage);

        Message message = f_handler.obtainMessage();
        message.setData(data);
        f_handler.sendMessage(message);
    }
}
