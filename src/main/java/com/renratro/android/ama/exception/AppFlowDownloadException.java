package com.renratro.android.ama.exception;

import com.renratro.android.base.BaseException;

/**
 * Application Flow Download Exception
 */
public class AppFlowDownloadException extends BaseException {
    
    private static final long serialVersionUID = -9086949373695833222L;

    /**
     * Constructor
     * @param msg
     * @param code
     */
    public AppFlowDownloadException(final String msg, final String code, final String userMsg) {
        // The cast selects the BaseException overload whose last parameter is a String; a bare
        // null could also match a Throwable overload.
        super(msg, code, userMsg, (String) null);
    }
    
    /**
     * Constructor
     * @param msg
     * @param code
     * @param e
     */
    public AppFlowDownloadException(final String msg, final String code, final String userMsg,
            final Throwable e) {
        // The trailing null fills the last argument of the overload that also carries a cause.
        super(msg, code, userMsg, e, null);
    }
}
