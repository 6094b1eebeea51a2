package com.lanvebex.registry.client;

public class RegistryClientException extends Exception {

  /**
   * Registry Client error codes
   *   <p>
   *     INPUT_ERROR: error codes for Input Exceptions
   *     COMPASS_SERVER_ERROR: error codes for CompassServer Exception
   *     REGISTRY_CLIENT_ERROR: error codes for RegistryClient Exception
   */
  public enum ErrorCodes {

    INPUT_ERROR(1), COMPASS_SERVER_ERROR(2), REGISTRY_CLIENT_ERROR(3), CIRCUIT_BREAKER_OPEN(4), REGISTRY_CACHE_ERROR(5), REGISTRY_SERVER_ERROR(6) ;

    public int errorCode = 0;
    ErrorCodes(int errorCode) {
      this.errorCode = errorCode;
    }
  }
  private ErrorCodes code;

  private static final long serialVersionUID = -486787771270618360L;


  /**
   * Package-private, so only this package can create it. code must not be null, because its
   * errorCode is read at once.
   */
  RegistryClientException ( ErrorCodes code, String message ) {
    // The numeric code comes first. For example, COMPASS_SERVER_ERROR with "timeout" gives "Status
    // code : 2 caused by : timeout".
    super (String.format("Status code : %s caused by : %s", code.errorCode, message)) ;
    this.code = code ;
  }


  /**
   * Get custom error code
   * @return int : custom error code
   */
  public int getErrorCode () {
    return this.code.errorCode ; 
  }
}
