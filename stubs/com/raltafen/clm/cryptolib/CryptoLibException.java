/*
 * Stand-in of the CryptoLib card library, a device this machine lacks: see CryptoLibWrapper.
 */
package com.raltafen.clm.cryptolib;

public class CryptoLibException extends Exception {

  private static final long serialVersionUID = 6502843907716425983L;

  public CryptoLibException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
