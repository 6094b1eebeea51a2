/*
 * Checked exception that holds only a message, with no error code or cause.
 */
package com.lanvebex.registry.client.exceptions;

public class InputException extends Exception {

  private static final long serialVersionUID = -4052625147876372966L;

  public InputException(String message) {
    super(message) ;
  }
}
