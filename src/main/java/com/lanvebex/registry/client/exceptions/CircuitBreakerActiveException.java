/*
 * Unchecked exception that the Requester retry handler throws once the circuit breaker opens.
 */
package com.lanvebex.registry.client.exceptions;

public class CircuitBreakerActiveException extends RuntimeException{

	private static final long serialVersionUID = 4887209896406343244L;

	public CircuitBreakerActiveException(String message) {
		super(message) ;
      
    }
}
