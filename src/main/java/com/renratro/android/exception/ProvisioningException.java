/*
 * Checked exception that keeps a display message apart from the exception message. Both
 * constructors set it once, one of them also taking a cause, and getDisplayMessage returns it as
 * given.
 */
package com.renratro.android.exception;

/**
 * Used to signal that a provisioning failure took place.
 */
public class ProvisioningException extends Exception {
   private final String f_displayMessage;

   public ProvisioningException(String message, String displayMessage) {
      super(message);

      f_displayMessage = displayMessage;
   }

   public ProvisioningException(String message, String displayMessage, Throwable cause) {
      super(message, cause);

      f_displayMessage = displayMessage;
   }

   public String getDisplayMessage() {
      return f_displayMessage;
   }

	private static final long serialVersionUID = 4511673226926500526L;

}
