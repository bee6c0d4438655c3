/*
 * Checked exception that can only be built with both a message and its cause.
 */
package com.renratro.android.exception;

public class ConfigurationException extends Exception {
   public ConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }

	private static final long serialVersionUID = -3763266790330494856L;
}
