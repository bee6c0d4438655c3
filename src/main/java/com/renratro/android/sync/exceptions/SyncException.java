/*
 * Sync failure carrying an error code and the name of the failed operation, optionally with a
 * cause and a separate alert message; every constructor forwards its arguments unchanged to
 * BaseException.
 */
package com.renratro.android.sync.exceptions;

import com.renratro.android.base.BaseException;

public class SyncException extends BaseException
{
    private static final long serialVersionUID = 4623200805230643848L;

    public SyncException(String message, String exceptionCode, String operation)
    {
        super(message, exceptionCode, operation);
    }

    public SyncException(String message, String exceptionCode, Throwable throwable, String operation)
    {
        super(message, exceptionCode, throwable, operation);
    }

    /**
     * OutOfSpaceException calls this overload: its third argument is typed String, so the null
     * last argument still resolves here and not to the Throwable one.
     */
    public SyncException(String message, String exceptionCode, String syncAlertMessage, String operation)
    {
        super(message, exceptionCode, syncAlertMessage, operation);
    }

    public SyncException(String message, String exceptionCode, String syncAlertMessage, Throwable throwable, String operation)
    {
        super(message, exceptionCode, syncAlertMessage, throwable, operation);
    }
}
