/*
 * Marks an operation stopped by cancellation. It is a BaseException with no error code and no
 * operation, so callers can catch it apart from server or transport failures.
 */
package com.renratro.android.base;

public class BaseCancelledException extends BaseException
{
	/** The 'magic' serial version uid */
	private static final long serialVersionUID = 4923244683044230089L;

	public BaseCancelledException( final String message )
	{
		super(message, null, null);
	}

	public BaseCancelledException( final String message, final Throwable cause )
	{
		super(message, null, cause, null);
	}
}
