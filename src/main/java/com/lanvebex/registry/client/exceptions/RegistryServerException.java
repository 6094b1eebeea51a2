/*
 * Thrown by Requester for a missing status code, an unparsable or "{}" body, or an error status.
 */
package com.lanvebex.registry.client.exceptions;

public class RegistryServerException extends Exception {

  private static final long serialVersionUID = -2796996790206897835L;

  public RegistryServerException (String message) { super (message) ; }
}
