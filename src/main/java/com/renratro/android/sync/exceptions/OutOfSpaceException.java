/*
 * Sync error for running out of content space; the message doubles as the alert message, under the
 * fixed out-of-space error code.
 */
package com.renratro.android.sync.exceptions;

import com.renratro.android.sync.ErrorCodes;

public class OutOfSpaceException extends SyncException
{
    private static final long serialVersionUID = 4326311075530877972L;

    public OutOfSpaceException(String message)
    {
        super(message, ErrorCodes.ERROR_CODE_CONTENT_OUT_OF_SPACE, message, null);
    }
}
