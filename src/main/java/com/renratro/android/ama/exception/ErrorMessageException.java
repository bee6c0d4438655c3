package com.renratro.android.ama.exception;

/**
 * Error Message Exception
 */
public class ErrorMessageException extends Exception {

    private static final long serialVersionUID = 4623200805230643847L;

    /**
     * Constructor
     * @param msg
     */
    public ErrorMessageException(final String msg) {
        // Thrown when a response body cannot be read or parsed.
        super(msg);
    }
    
    /**
     * Constructor
     * @param msg
     * @param cause
     */
    public ErrorMessageException(final String msg, final Throwable cause) {
        // Keeps the underlying I/O or parser failure as the cause.
        super(msg, cause);
    }
}
