/*
 * Signals a cancelled sync; it extends the base cancelled exception rather than SyncException and
 * only forwards a message and an optional cause.
 */
package com.renratro.android.sync.exceptions;

import com.renratro.android.base.BaseCancelledException;

public class SyncCancelledException extends BaseCancelledException
{
    private static final long serialVersionUID = 4923244683044230086L;

    public SyncCancelledException(String message)
    {
        super(message);
    }

    public SyncCancelledException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
