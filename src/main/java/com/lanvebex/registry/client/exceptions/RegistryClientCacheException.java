/*
 * Thrown by Requester when a 204 or 304 response finds no usable platform entry in the temporary
 * cache.
 */
package com.lanvebex.registry.client.exceptions;

public class RegistryClientCacheException extends Exception{

  private static final long serialVersionUID = -7649731247232607634L;
  
  public RegistryClientCacheException(String message) {
    super(message) ;
      
  }

}
