package com.renratro.android.ama.exception;

import com.renratro.android.base.BaseException;

/**
 * Property Exchange Exceptions
 */
public class PropertyExchangeException extends BaseException {
    
    private static final long serialVersionUID = -8520270204281046294L;

    /**
     * Constructor
     * @param msg
     * @param code
     */
    public PropertyExchangeException(final String msg, final String code, final String userMsg) {
        // The cast selects the overload with a String last parameter, matching the
        // operation-taking constructor below, with no operation given.
        super(msg, code, userMsg, (String) null);
    }
    
    /**
     * Constructor
     * @param msg
     * @param code
     * @param e
     */
    public PropertyExchangeException(final String msg, final String code,
            final String userMsg, final Throwable e) {
        // The cause is kept; the last argument is passed as null.
        super(msg, code, userMsg, e, null);
    }
    /**
     * Constructor
     * @param msg
     * @param code
     * @param operation
     */
    public PropertyExchangeException(final String msg, final String code, final String userMsg,
            final String operation) {
        // Passes the operation string through unchanged.
        super(msg, code, userMsg, operation);
    }
}
