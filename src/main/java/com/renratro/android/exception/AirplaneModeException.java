/*
 * Checked exception holding two texts: the usual exception message, optionally with a cause, and a
 * separate display message that is fixed at construction and returned unchanged by
 * getDisplayMessage.
 */
package com.renratro.android.exception;

/**
 * Used to signal that an airplane mode sync was attempted.
 */
public class AirplaneModeException extends Exception {

   private final String f_displayMessage;

   public AirplaneModeException(String message, String displayMessage) {
      super(message);

      f_displayMessage = displayMessage;
   }

   public AirplaneModeException(String message, String displayMessage, Throwable cause) {
      super(message, cause);

      f_displayMessage = displayMessage;
   }

   public String getDisplayMessage() {
      return f_displayMessage;
   }

	private static final long serialVersionUID = 4511673226926500526L;
}
