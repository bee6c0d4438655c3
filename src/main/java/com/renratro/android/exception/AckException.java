/*
 * Checked exception with only a no-argument constructor and no added state.
 */
package com.renratro.android.exception;

public class AckException extends Exception {

	private static final long serialVersionUID = 8009577814765867777L;

}
