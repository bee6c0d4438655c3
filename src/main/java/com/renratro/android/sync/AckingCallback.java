package com.renratro.android.sync;

import android.os.Message;

/**
 * Implemented by whoever relays upload progress; the shown callers set arg1 to a percentage.
 */
public interface AckingCallback {

    public void sendAckWithProgress(Message m);


}
