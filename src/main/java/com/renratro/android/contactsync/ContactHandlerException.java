/*
 * Checked exception for a single contact that fails. The response handler logs it and skips that
 * contact.
 */
package com.renratro.android.contactsync;

/**
 * Why A ContactSyncHandler can fail
 */
public class ContactHandlerException extends Exception {

	private static final long serialVersionUID = 4623200805230643847L;

	public ContactHandlerException(String message) {
		super(message);
	}

	public ContactHandlerException(String message, Throwable t) {
		super(message, t);
	}

}
