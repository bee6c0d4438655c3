/*
 * Checked exception whose only constructor takes a message and the cause it wraps.
 */
package com.renratro.android.exception;

public class QueueException extends Exception {

   public QueueException(String message, Throwable cause) {
      super(message, cause);
   }

	private static final long serialVersionUID = -8341069608199519055L;
}
