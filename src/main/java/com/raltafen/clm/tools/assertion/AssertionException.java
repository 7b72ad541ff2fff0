/*
 * Checked exception that keeps an error code apart from its message, so callers and tests can tell
 * failures apart by getCode rather than by text.
 */
package com.raltafen.clm.tools.assertion;

/**
 * Checked exception of the assertion factories, carrying an error code such as TOOLS_ASS_000.
 */
public class AssertionException extends Exception {

  private static final long serialVersionUID = 2964107548327162915L;

  private final String code;

  /**
   * The code doubles as the message.
   */
  public AssertionException(final String code) {
    super(code);
    this.code = code;
  }

  public AssertionException(final String code, final String message) {
    super(message);
    this.code = code;
  }

  public AssertionException(final String code, final Throwable cause, final String message) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
