/*
 * Stand-in of the MICA Vitale card-reader library, a device this machine lacks: see MICA.
 */
package com.raltafen.clm.mica;

public class MicaException extends Exception {

  private static final long serialVersionUID = -3866427310546291754L;

  public MicaException(final String message) {
    super(message);
  }

  public MicaException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
