package com.renratro.android.ama.exception;

import com.renratro.android.base.BaseException;

/**
 * Login Exception
 */
public class LoginException extends BaseException {

    private static final long serialVersionUID = 2837445960518232917L;

    /**
     * Constructor
     * @param msg
     */
    public LoginException(final String msg) {
        // A local failure: no code, no server message and no operation.
        super(msg, null, (String) null);
    }

    /**
     * Constructor
     * @param msg
     * @param cause
     */
    public LoginException(final String msg, final Throwable cause) {
        // The cause is kept; there is no code and no operation.
        super(msg, null, cause, null);
    }

    /**
     * Constructor for an error element sent by the server. As with the response handlers'
     * exceptions, the code is "1" and the server message is both message and error message.
     * @param msg
     * @param operation
     */
    public LoginException(final String msg, final String operation) {
        super(msg, "1", msg, operation);
    }
}
