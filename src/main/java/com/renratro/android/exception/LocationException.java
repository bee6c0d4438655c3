package com.renratro.android.exception;

public class LocationException extends Exception {

   /**
    * Used when there is no underlying exception to wrap.
    */
   public LocationException(String message) {
      super(message);
   }

   /**
    * Keeps the underlying I/O failure as the cause.
    */
   public LocationException(String message, Throwable cause) {
      super(message, cause);
   }

	private static final long serialVersionUID = 6178433218961742570L;
}
