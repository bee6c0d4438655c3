/*
 * Exception used across the modules to carry a server or transport failure. Next to the usual
 * message and cause, it holds an error code and an operation, normally taken from BaseErrorCodes,
 * and a separate error message. Each constructor sets all three fields once, and getters expose
 * them unchanged.
 */
package com.renratro.android.base;

public class BaseException extends Exception
{
	/** The 'magic' serial version uid */
	private static final long serialVersionUID = 4623200805230643847L;

	private final String f_errorCode;
	private final String f_operation;
	/**
	 * The constructors at 130 and 158 set this to null, so callers must expect getErrorMessage to
	 * return null.
	 */
	private final String f_errorMessage;

	public BaseException( final String message, final String errorCode,
			final Throwable cause, final String operation )
	{
		super(message, cause);
		this.f_errorCode = errorCode;
		this.f_errorMessage = null;
		this.f_operation = operation;
	}

	/**
	 * This constructor and the one at 158 take no cause, so getCause returns null for them.
	 */
	public BaseException( final String message, final String errorCode,
			final String errorMessage, final String operation )
	{
		super(message);
		this.f_errorCode = errorCode;
		this.f_errorMessage = errorMessage;
		this.f_operation = operation;
	}

	public BaseException( final String message, final String errorCode,
			final String errorMessage, final Throwable cause,
			final String operation )
	{
		super(message, cause);
		this.f_errorCode = errorCode;
		this.f_errorMessage = errorMessage;
		this.f_operation = operation;
	}

	public BaseException( final String message, final String errorCode,
			final String operation )
	{
		super(message);
		this.f_errorCode = errorCode;
		this.f_errorMessage = null;
		this.f_operation = operation;
	}

	public String getErrorCode()
	{
		return this.f_errorCode;
	}

	public String getErrorMessage()
	{
		return this.f_errorMessage;
	}

	public String getOperation()
	{
		return this.f_operation;
	}
}
