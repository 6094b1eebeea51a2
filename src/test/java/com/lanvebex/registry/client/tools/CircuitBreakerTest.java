/*
 * Checks that CircuitBreaker(2, 100, 60000) stays closed after one failure, opens on the second,
 * and reports closed again after a 200 ms wait.
 */
package com.lanvebex.registry.client.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CircuitBreakerTest {

    @Test
    void opensAfterTheTriggerAndClosesAfterTheOpenDuration() throws Exception {
        CircuitBreaker breaker = new CircuitBreaker(2, 100, 60000);

        breaker.failure();
        assertFalse(breaker.isOpen());
        breaker.failure();
        assertTrue(breaker.isOpen());

        // The 200 ms wait is twice the 100 given to the constructor, which leaves a margin for the
        // clock.
        Thread.sleep(200);
        assertFalse(breaker.isOpen());
    }
}
