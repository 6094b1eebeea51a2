/*
 * Thrown by Requester when a 3DCompass response lacks a status code, fails parsing, or reports an
 * error status.
 */
package com.lanvebex.registry.client.exceptions;

public class CompassServerException extends Exception {

  private static final long serialVersionUID = 516299739745755898L;

  public CompassServerException(String message) {
    super(message) ;
      
  }
  
}
