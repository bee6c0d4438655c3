package com.renratro.android.common.handlers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ProgressCallback implements Handler.Callback
{
    public static final String MESSAGEKEY_PERCENTCOMPLETE = "percentcomplete";
    public static final String MESSAGEKEY_PROGRESSMESSAGE = "progressmessage";

    private static final Logger s_logger = LoggerFactory.getLogger(ProgressCallback.class);

    private final ProgressDialog f_progressDialog;

    public ProgressCallback(ProgressDialog progressDialog)
    {
        f_progressDialog = progressDialog;
    }

    @Override
    public boolean handleMessage(Message message)
    {
        Bundle data = message.getData();
        float percentComplete = data.getFloat(MESSAGEKEY_PERCENTCOMPLETE);
        String progressMessage = data.getString(MESSAGEKEY_PROGRESSMESSAGE);

        s_logger.debug("Updating progress: [%Complete: " + percentComplete + "][Message: " + progressMessage + "]");

        int progress = (int) (f_progressDialog.getMax() * percentComplete);
        s_logger.debug("Progress: " + progress);
        f_progressDialog.setProgress(progress);
        f_progressDialog.setSecondaryProgress(progress / 2);
        f_progressDialog.setMessage(progressMessage);

        return false;
    }
}
