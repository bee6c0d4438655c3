package com.renratro.android.exception;

/**
 * Used to signal that a data sync was attempted but data sync is
 * disabled.
 */
public class NoDataNetworkException extends Exception {

   /**
    * Text meant for display, kept separate from getMessage(). It holds whatever the caller passed,
    * including null.
    */
   private final String f_displayMessage;

   public NoDataNetworkException(String message, String displayMessage) {
      super(message);

      f_displayMessage = displayMessage;
   }

   public NoDataNetworkException(String message, String displayMessage, Throwable cause) {
      super(message, cause);

      f_displayMessage = displayMessage;
   }

   public String getDisplayMessage() {
      return f_displayMessage;
   }

	private static final long serialVersionUID = -3824268692408837314L;

}
