package com.lanvebex.registry.client.tools;

import com.lanvebex.registry.client.InMemoryCacheV2;
import com.lanvebex.registry.client.PlatformsDTO;
import com.lanvebex.registry.client.ServiceDTO;
import com.lanvebex.registry.client.exceptions.CircuitBreakerActiveException;
import com.lanvebex.registry.client.exceptions.CompassServerException;
import com.lanvebex.registry.client.exceptions.RegistryClientCacheException;
import com.lanvebex.registry.client.exceptions.RegistryServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This is the core http component of RegistryClient. 
* By default, an HttpClient with a retryHandler and the configured timeouts is created and used per request.
* 
* A custom HttpClient can be set instead; it is then used as given, without the default retryHandler,
* and left open: the caller closes it.
*/
public class Requester {
    
    private final static Logger logger = LoggerFactory.getLogger(Requester.class) ;

    private CloseableHttpClient client ;

    /** 
     * Parse responses as Registry service responses when true, as 3DCompass responses otherwise.
     */
    public boolean useRegistryParser = true ;

    // Timeouts used to initialize an HttpClient in case none given
    private int connectTimeout = 5000 ;

    private int socketTimeout = 5000 ;

    private int connectionRequestTimeout = 5000 ;

    // Global http request timeout value
    @Deprecated
    private int globalTimeout = 25000 ;

    // Retry settings
    private int retryNb = 2 ;
    
    // 0 initial request + 2 retryNb 
    
    // Circuit Breaker by default, open when there is 3 failures
    private CircuitBreaker breaker ;


    /**
     * When none is set, it is created lazily by the handlers that need it.
     */
    private MapperUtil mapper ;
    
    /**
     *  Default retryHandler for Requester
     */
    private HttpRequestRetryHandler retryHandler = (ioException, executionCount, httpContext) -> {
      
      // Count the failed request attempt
      this.breaker.failure() ;
      
      // Every IOException seen by the default client counts as a failure, even the last one that
      // will not be retried. Once the breaker opens, the unchecked exception escapes HttpClient
      // and ends the attempts at once.
      if (this.breaker.isOpen()) {
        // Breaker is active no next try are expected
        logger.debug("Circuit Breaker is activated, retry later !") ;
        throw new CircuitBreakerActiveException("Circuit Breaker is activated, retry later !") ;
      }

      logger.debug("Retry count : {}", executionCount) ;
      // executionCount is 1 on the first failure, so retryNb 2 allows up to 3 attempts. With the
      // default trigger of 3, the third failure opens the breaker and throws instead of returning
      // false.
      return executionCount <= this.retryNb ; 
    };


    public Requester () {
        this.initDefaultCircuitBreaker() ; 
    }

    /**
     * The given client is used without the default retryHandler, so nothing in this class records
     * failures on the breaker created here.
     */
    public Requester (CloseableHttpClient client) {
      this.client = client ;
      this.initDefaultCircuitBreaker() ;
    }
  
    /**
     * No client is set, so each request builds one whose retryHandler calls this breaker on the
     * first IO failure.
     */
    public Requester (CircuitBreaker breaker) {
      this.breaker = breaker ;
    }

    public Requester (int connectTimeout, int socketTimeout, int connectionRequestTimeout, int globalTimeout, int retryNb) {
      this.connectTimeout = connectTimeout ;
      this.socketTimeout = socketTimeout ;
      this.connectionRequestTimeout = connectionRequestTimeout ;
      this.globalTimeout = globalTimeout ;
      this.retryNb = retryNb ;
      this.initDefaultCircuitBreaker() ;
    }


    /**
     * Both are stored as given. The client carries no retryHandler, so requests made here never
     * update this breaker.
     */
    public Requester (CloseableHttpClient client, CircuitBreaker breaker) {
      this.client = client ;
      this.breaker = breaker ;
    }
    
    public Requester (int connectTimeout, int socketTimeout, int connectionRequestTimeout, int globalTimeout, int retryNb, CircuitBreaker breaker) {
      this.connectTimeout = connectTimeout ;
      this.socketTimeout = socketTimeout ;
      this.connectionRequestTimeout = connectionRequestTimeout ;
      this.globalTimeout = globalTimeout ;
      this.retryNb = retryNb ;
      this.breaker = breaker ;
    }
    
    public int getConnectTimeout () {
      return this.connectTimeout ;
    }

    public int getSocketTimeout () {
      return this.socketTimeout ;
    }

    public int getConnectionRequestTimeout () {
      return this.connectionRequestTimeout ;
    }

    public int getGlobalTimeout () {
      return this.globalTimeout ;
    }

    public CircuitBreaker getBreaker () {
      return this.breaker ;
    }

    public CloseableHttpClient getClient () {
        return this.client ;
    }

    /**
     * A non-null client replaces the fresh per-request client for all later calls. This class
     * never closes it.
     */
    public void setClient (CloseableHttpClient client) {
        this.client = client ;
    }

    public int getRetryNb () {
      return this.retryNb ;
    }
    
    public MapperUtil getMapper () {
      return this.mapper ;
    }

    public void setUseRegistryParser (boolean useRegistryParser) {
      this.useRegistryParser = useRegistryParser ;
    }
    
    public void setMapper (MapperUtil mapper) {
      this.mapper = mapper ;
    }
    
    /**
     * Build the default HttpClient with the configured timeouts and the default retryHandler
     * @return CloseableHttpClient
     */
    private CloseableHttpClient initClient () {
        // Build RequestConfig with given values
        RequestConfig config = RequestConfig.custom()
          .setConnectionRequestTimeout(this.connectionRequestTimeout)
          .setConnectTimeout(this.connectTimeout)
          .setSocketTimeout(this.socketTimeout)
          .build() ;
  
        logger.debug("Connect timeout: {}ms", this.connectTimeout);
        logger.debug("Socket timeout: {}ms", this.socketTimeout) ;
        logger.debug("Connection request timeout: {}ms", this.connectionRequestTimeout) ;
        // A new client is built for each request and closed once the response is handled, so
        // connections are not reused between requests.
        return HttpClientBuilder.create().setDefaultRequestConfig(config).setRetryHandler(this.retryHandler).build() ;
        
    }


    private void initDefaultCircuitBreaker () {
      this.breaker = new CircuitBreaker() ;
    }

    /**
     * Headers are appended, so running the same request object twice sends each header twice.
     */
    public InMemoryCacheV2.CacheObject execute(HttpUriRequest request, Map<String, InMemoryCacheV2.CacheObject> map, String platformKey, String lastModified) throws IOException, CompassServerException, RegistryClientCacheException, RegistryServerException {

        // Identify the client in the request
        request.addHeader("X-Requested-With", "RegistryClient-java-1.0.4") ;
        
        // An empty lastModified, as stored when a reply had no such header, sends no header, so
        // the server answers with full content.
        if (null != lastModified && !lastModified.isEmpty()) {
          logger.debug("Append LastModified header in Request for tenant : {} with value : {}", platformKey, lastModified) ;
          request.addHeader("LastModified", lastModified) ;
        }else logger.debug("LastModified not set for the cache object with key {}, then skip header LastModified", platformKey) ;

        if (null == this.client) {

            // The response closes before the client. Handlers must read the body inside these
            // blocks, because the stream cannot be used afterwards.
            try (CloseableHttpClient client = this.initClient()) {
                try (CloseableHttpResponse httpResponse = client.execute(request)) {
                  if (useRegistryParser) return this.registryResponseHandler(httpResponse, map, platformKey) ;
                  else return this.compassResponseHandler(httpResponse, map, platformKey) ;
                }
            }

        }else {
  
            // Only the response is closed here. The custom client stays open.
            try (CloseableHttpResponse httpResponse = this.client.execute(request)) {
              if (useRegistryParser) return this.registryResponseHandler(httpResponse, map, platformKey) ;
              else return this.compassResponseHandler(httpResponse, map, platformKey) ;
            }
        }

    }

  /**
   * 
   * @param request the request to call
   * @param serviceUrl the service url to cache on success
   * @param serviceName the cache key in cache
   * @return null if service does not exist, or if exists return the cacheObject corresponding to the exists
   * @throws IOException
   * @throws CompassServerException
   * @throws RegistryClientCacheException
   * @throws RegistryServerException
   */
  public InMemoryCacheV2.CacheObject executeServiceExistsApi(HttpUriRequest request, String serviceUrl, String serviceName) throws IOException, CompassServerException, RegistryClientCacheException, RegistryServerException {

    // Identify the client in the request
    request.addHeader("X-Requested-With", "RegistryClient-java-1.0.4") ;

    // This always uses the exists-API handler, whatever useRegistryParser says, and never sends a
    // LastModified header.
    if (null == this.client) {

      try (CloseableHttpClient client = this.initClient()) {
        try (CloseableHttpResponse httpResponse = client.execute(request)) {
          return this.registryResponseHandlerForExistsApi(httpResponse, serviceUrl, serviceName);
        }
      }

    }else {

      try (CloseableHttpResponse httpResponse = this.client.execute(request)) {
        return this.registryResponseHandlerForExistsApi(httpResponse, serviceUrl, serviceName);
      }
    }

  }

  /**
   * Executes the provided request and then return the response statusCode value as an int.
   * Will be used for Registry service health check method.
   * @param request The request to execute
   * @return int The status code as an int
   */
  public int executeAndResturnStatusCode (HttpUriRequest request) throws IOException, RegistryServerException {

    // Identify the client in the request
    request.addHeader("X-Requested-With", "RegistryClient-java-1.0.4") ;

    if (null == this.client) {

      try (CloseableHttpClient client = this.initClient()) {
        try (CloseableHttpResponse httpResponse = client.execute(request)) {
          // Any status is returned, error codes included. The body is never read.
          return this.retrieveStatusCode(httpResponse);
        }
      }

    } else {
  
      try (CloseableHttpResponse httpResponse = this.client.execute(request)) {
        return this.retrieveStatusCode(httpResponse);
      }
    }

  }

  /**
   * Retrieve the response status code and return it
   * @param response the CloseableHttpResponse to retrieve status code
   * @return statusCode value as an int
   */
  private int retrieveStatusCode (CloseableHttpResponse response) throws RegistryServerException {

    try {
      int statusCode = response.getStatusLine().getStatusCode() ;
      logger.debug("Registry service health check response status code : {}", statusCode);
      return statusCode ;
    } catch (NullPointerException npe) {
      throw new RegistryServerException("Response from registry server do not contain status code") ;
    }
  }

    /** 
     * Handler for registry service server response
     */
    private InMemoryCacheV2.CacheObject registryResponseHandlerForExistsApi (CloseableHttpResponse response, String serviceUrl, String serviceName) throws RegistryServerException, UnsupportedOperationException, IOException, RegistryClientCacheException {

      // Initialize statusCode value
      int statusCode = 0 ;

      try {
        // Allocate value to statusCode
        statusCode = response.getStatusLine().getStatusCode() ;                                 
        logger.debug("Registry service api response status code : {}", statusCode);

      }catch (NullPointerException npe) {
        String errorMessage = "Response from registry server do not contain response status code" ;
        logger.error(errorMessage) ;
        throw new RegistryServerException(errorMessage) ;
      }

    if (null == this.mapper) mapper = new MapperUtil() ;

    switch (statusCode) {

      case 200:
      
        logger.debug("Content retrieved from Registry service");

        // Retrieved body content
        String body = this.convertStreamToString(response.getEntity().getContent()) ;

        // An empty body is treated as "service does not exist".
        if (body.isEmpty()) {
          // return null if service does not exist
          return null ;
        }else {

          try {
            ServiceDTO serviceToKeep = new ServiceDTO() ;
            // parseBoolean never throws. Anything but "true" in any letter case, for example
            // "yes", reads as false and gives null.
            boolean serviceExists = Boolean.parseBoolean(body);
            if ( !serviceExists)
            {
              // return null if service does not exist
              return null ;
            }
            // add the service data for cache
            serviceToKeep.setName(serviceName);
            serviceToKeep.setUrl(serviceUrl);
            InMemoryCacheV2.CacheObject costumCacheObject = new InMemoryCacheV2.CacheObject() ;
            costumCacheObject.setServiceDTO(serviceToKeep);
            // lastCheckSince holds Date.toString() text, not an epoch value.
            costumCacheObject.setLastCheckSince(new Date().toString());
            return costumCacheObject;
          }catch (Exception ex) {
            logger.error("Parsing response content from Registry server failed : parsing {} caused by", body, ex) ;
            RegistryServerException e = new RegistryServerException("Got Error while parsing the value received from Registry : " + ex.getMessage()) ;
            // Only the stack trace is copied. The cause is not chained, so its type shows only in
            // the log.
            e.setStackTrace(ex.getStackTrace());
            throw e;
          }
        }

        // For this API, 204 and 304 land here too and raise RegistryServerException.
        default://error cases
        logger.error("Registry server error : {}", statusCode);
        body = this.convertStreamToString(response.getEntity().getContent()) ;
        logger.error(body) ;
        throw new RegistryServerException("Status code : " + statusCode + ", caused by : " + body);

      }
    }

    /** 
     * Handler for registry service server response
     */
    private InMemoryCacheV2.CacheObject registryResponseHandler (CloseableHttpResponse response, Map<String, InMemoryCacheV2.CacheObject> tempCache, String platformKey) throws RegistryServerException, UnsupportedOperationException, IOException, RegistryClientCacheException {

      // Initialize statusCode value
      int statusCode = 0 ;

      try {

        // Allocate value to statusCode
        statusCode = response.getStatusLine().getStatusCode() ;                                 
        logger.debug("Registry service api response status code : {}", statusCode);

      }catch (NullPointerException npe) {
        String errorMessage = "Response from registry server do not contain response status code" ;
        logger.error(errorMessage) ;
        throw new RegistryServerException(errorMessage) ;
      }

    switch (statusCode) {
        
        case 200:
        // 206 is handled exactly like 200.
        case 206:
        logger.debug("Content retrieved from Registry service");

        // Retrieved body content
        String body = this.convertStreamToString(response.getEntity().getContent()) ;

        // An empty JSON object means the platform is unknown
        if (body.equalsIgnoreCase("{}")) {
          // convertStreamToString drops line breaks, so "{\n}" also matches, but "{ }" with a
          // space does not.
          String notListedMessage = "The requested platform " + platformKey + " is not listed in Registry service"  ;
          logger.error(notListedMessage);
          throw new RegistryServerException (notListedMessage) ; 
      }

        PlatformsDTO compassPlatform ;
        String lastModified = "" ;

        try {
          // Header names match case-insensitively. A missing header gives an empty array, and the
          // caught index error leaves lastModified as "". That empty value later stops execute
          // from sending the header.
          lastModified = response.getHeaders("lastmodified")[0].getValue();
          logger.debug("lastModified value from response header : {}", lastModified) ;
        }catch (Exception headerException) {
          logger.debug("Parsing response header from Registry server : parsing last-modified anomalie, please use a compatible server version. caused by {}", headerException.getMessage()) ;
        }

        try {
          compassPlatform = new PlatformsDTO(body) ;
        }catch (Exception ex) {
          logger.error("Parsing response content from Registry server failed : parsing {} caused by", body, ex) ;
          RegistryServerException e = new RegistryServerException ("Parsing " + body + " error : " + ex.getMessage()) ;
          e.setStackTrace(ex.getStackTrace());
          throw e;
        }

        // Return created form api response
        return new InMemoryCacheV2.CacheObject(compassPlatform, lastModified, new Date().toString()) ;

        case 204:
        case 304: 

        logger.debug("Content still up to date, use content from cache") ;

        // No new content from api call, grab the real object in cache
        if (null != tempCache && tempCache.containsKey(platformKey)) logger.debug("Requester.registryResponseHandler : using platform found in tempCache with key : {}", platformKey ) ;
        else logger.error("Requester.registryResponseHandler : tempCache does not contain target platform : {} , tempcache keys list : {}", platformKey, null != tempCache ? tempCache.keySet().toString() : "null") ;

        try {
          // get returns the stored instance, so lastCheckSince is updated in the map in place. A
          // null map or a missing key throws here and becomes RegistryClientCacheException.
          InMemoryCacheV2.CacheObject costumCacheObject = tempCache.get(platformKey) ;
          costumCacheObject.setLastCheckSince(new Date().toString());
          return costumCacheObject;
        }catch (Exception ex) {
          logger.error("Failed to get value from tempCache with key {} caused by", platformKey, ex) ;
          RegistryClientCacheException e = new RegistryClientCacheException ("RegistryClient error") ;
          e.setStackTrace(ex.getStackTrace());
          throw e;
        }

        default://error cases
        // Any other status, including 3xx other than 304 and all 4xx, is an error, and the body is
        // copied into the message.
        logger.error("Registry server error : {}", statusCode);
        body = this.convertStreamToString(response.getEntity().getContent()) ;
        logger.error(body) ;
        throw new RegistryServerException("Status code : " + statusCode + ", caused by : " + body);

      }
    }


    private InMemoryCacheV2.CacheObject compassResponseHandler (HttpResponse response, Map<String, InMemoryCacheV2.CacheObject> tempCache, String platformKey) throws IOException, CompassServerException, RegistryClientCacheException {

      // Initialization of statusCode value
      int statusCode = 0 ;

      try {

        // Allocate value to statusCode
        statusCode = response.getStatusLine().getStatusCode() ;                                 
        logger.debug("3DCompass api response status code : {}", statusCode);

      }catch (NullPointerException npe) {
        String errorMessage = "Response from 3DCompass server do not contain response status code" ;
        logger.error(errorMessage) ;
        throw new CompassServerException(errorMessage) ;
      }

      switch (statusCode) {

        case 200:
        logger.debug("Content has been modified since last Modified date or new content: content retrieved from 3DCompass") ;

        String lastModified ;
        try {
          // 3DCompass is read with the "last-modified" name, unlike "lastmodified" for the
          // registry. A missing header yields "".
          lastModified = response.getHeaders("last-modified")[0].getValue();
        }catch (Exception e) {
          lastModified = "";
        }

        // Grab body value in HTTP Response
        String body = this.convertStreamToString(response.getEntity().getContent()) ;

        // Create new instance of mapper when request is called
        if (null == this.mapper) this.mapper = new MapperUtil() ;
        PlatformsDTO compassPlatform;

        try {
          compassPlatform = this.mapper.fromJson(body) ;
        }catch (Exception ex) {
          logger.error("Error  when parsing response content from 3DCompass : parsing {} caused by", body, ex) ;
          CompassServerException e = new CompassServerException ("Parsing " + body + " error : " + ex.getMessage()) ;
          e.setStackTrace(ex.getStackTrace());
          throw e;
        }

        // Return created form api response
        return new InMemoryCacheV2.CacheObject(compassPlatform, lastModified, new Date().toString()) ;

        case 204:
        case 304: 

        // No new content from api call, grab the real object in cache
        logger.debug("No modification of content since last Modified date : retrieve content from cache") ;
        // Unlike the registry handler, a null tempCache or a missing key is not caught here and
        // surfaces as NullPointerException.
        InMemoryCacheV2.CacheObject costumCacheObject = tempCache.get(platformKey) ;
        costumCacheObject.setLastCheckSince(new Date().toString());
        return costumCacheObject;

        default://error cases
        logger.error("3DCompass server error : {}", statusCode);
        body = this.convertStreamToString(response.getEntity().getContent()) ;
        logger.error(body) ;
        // The message is the raw body only, without the status code.
        throw new CompassServerException(body);
      }

    }


    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". An IOException is logged and
     * the text read so far is returned. Closing the reader also closes the stream.
     */
    private String convertStreamToString(InputStream is) {
      StringBuilder sb = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8) ))
      {
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } catch (IOException ioe) {
        logger.error(ioe.getMessage()) ;
      }
      return sb.toString();
    }
}
