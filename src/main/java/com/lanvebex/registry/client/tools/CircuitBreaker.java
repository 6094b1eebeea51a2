package com.lanvebex.registry.client.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Circuit breaker component which can successively act on Requester component.
 * Note : in case of retry, close or open circuit breaker won't reset the number of max retries values set on retryHandler
 */
public class CircuitBreaker {

  private static final Logger logger = LoggerFactory.getLogger(CircuitBreaker.class) ;



  private int failureCount = 0 ;
  private int failureCountTrigger = 3 ;
  /**
   * open duration of circuit breaker in ms
   */
  private int openDuration = 15000 ;
  /**
   * Lifetime of the failure count parameters since the last failure in ms
   */
  private int lifeTime = 15000 ;
  /**
   * Long.MAX_VALUE means "never": now minus it is negative, so neither duration check fires until
   * a real timestamp is set.
   */
  private long openedAt = Long.MAX_VALUE ;
  private long lastFailureAt = Long.MAX_VALUE ;
  private boolean state = false ;


  /**
   * Package-private constructor using default values
   */
  CircuitBreaker () {}

  public CircuitBreaker (int failureCountTrigger, int openDuration, int lifeTime) {
    this.failureCountTrigger = failureCountTrigger ;
    this.openDuration = openDuration ;
    this.lifeTime = lifeTime ;
  }

  /**
   * This has side effects. An expired lifetime or open duration resets the breaker before the
   * state is read. Parameters are refreshed first, so an open breaker also closes once lifeTime
   * has passed since the last failure, even when openDuration is longer.
   */
  boolean isOpen () {
    // Make sure about stored parameters are not expired
    this.refreshParameters() ;
    // Make sure about state is right
    this.refreshState() ;
    // return current state of breaker
    logger.debug("Circuit Breaker is open : {}", this.state) ;
    return this.state ;
  }

  /**
   * Increase the failure count of circuit breaker. If the counter is equal to the failureCountTrigger, the circuit breaker is open.
   * In this case openedAt is set to the current timestamp.
   */
  void failure () {

    // Make sure about stored parameters are not expired
    this.refreshParameters() ;
    // Make sure about state is right
    this.refreshState() ;
    // Update last failure timestamp
    this.lastFailureAt = System.currentTimeMillis() ;
    // Increment failure counter
    this.failureCount ++ ;
    logger.debug("Current failure count : {} (Trigger open circuit after {})", this.failureCount, this.failureCountTrigger) ;
    // With the default trigger of 3, the third failure within the lifetime opens the breaker.
    // Failures while it is open still count but never move openedAt.
    if (this.failureCount >= this.failureCountTrigger && !this.state) {
      logger.debug("Open circuit breaker triggered") ;
      this.openCircuit() ;
    }

  }

  /**
   * Open Circuit breaker : state is true
   */
  private void openCircuit () {
    this.openedAt = System.currentTimeMillis() ;
    logger.debug("Open circuit breaker") ;
    this.state = true ;
  }

  /**
   * Make sure about the state of circuit breaker by comparing with it duration
   */
  private void refreshState () {
    long openedFor = System.currentTimeMillis() - this.openedAt ;
    if (openedFor < 0) logger.debug("Circuit is closed.") ;
    if (openedFor >= 0) logger.debug("Circuit is opened for : {}ms", openedFor) ;
    // The test is strictly greater, so with the 15000 ms default the breaker is still open at
    // exactly 15000 ms.
    if (openedFor > this.openDuration) {
      logger.debug("reset circuit breaker") ;
      this.reset() ;
    } else logger.debug("Circuit Breaker : current state are still valid") ;
  }

  /**
   * Make sure about count parameters of the circuit breaker by comparing with it lifetime
   */
  private void refreshParameters () {

    long sinceLastFailure = System.currentTimeMillis() - this.lastFailureAt ;
    if (sinceLastFailure < 0) logger.debug("Last failure was : nc") ;
    if (sinceLastFailure >= 0) logger.debug("Last failure was : {}ms ago", sinceLastFailure) ;
    // After a quiet spell longer than lifeTime the count is wiped, so the next failure counts as
    // 1.
    if (sinceLastFailure > this.lifeTime) this.reset() ;
    else logger.debug("Circuit Breaker : current parameters are still valid") ;

  }

  public void reset () {

    logger.debug("Circuit Breaker : reset parameters") ;
    this.failureCount = 0 ;
    logger.debug("failureCount : {}", this.failureCount) ;
    this.openedAt = Long.MAX_VALUE ;
    logger.debug("openedAt : {}", this.openedAt) ;
    this.lastFailureAt = Long.MAX_VALUE ;
    logger.debug("lastFailureAt : {}", this.lastFailureAt) ;
    this.state = false ;
    logger.debug("state : {}", this.state) ;
  }

  int getFailureCount () {
    return this.failureCount ;
  }

  int getFailureCountTrigger () {
    return this.failureCountTrigger ;
  }

  int getOpenDuration () {
    return this.openDuration ;
  }

  int getLifeTime () {
    return this.lifeTime ;
  }

  long getOpenedAt () {
    return this.openedAt ;
  }

  long getLastFailureAt () {
    return this.lastFailureAt ;
  }

}
