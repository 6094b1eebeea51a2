/*
 * Tests InMemoryCacheV2 with String keys and values. The first test checks that a computed value
 * is stored and its supplier is not run again. The second checks that a failing computation is
 * wrapped in RegistryClientCacheException and leaves no entry, and that a conditional set and
 * remove keep or drop a value by comparing it.
 */
package com.lanvebex.registry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.registry.client.exceptions.RegistryClientCacheException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class InMemoryCacheV2Test {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * an empty cache and size starts at 0.
     */
    private final InMemoryCacheV2<String, String> cache = new InMemoryCacheV2<>();

    @Test
    void valueIsComputedOncePerKey() throws Exception {
        // Counts supplier runs. A second run would give "a2", so two "a1" results and a count of 1
        // show the supplier ran once for key "a".
        AtomicInteger computations = new AtomicInteger();

        assertEquals("a1", cache.getValueAndComputeIfAbsent("a", () -> "a" + computations.incrementAndGet()));
        assertEquals("a1", cache.getValueAndComputeIfAbsent("a", () -> "a" + computations.incrementAndGet()));
        assertEquals("a1", cache.getValue("a"));
        assertEquals(1, computations.get());
    }

    @Test
    void failedComputationAndRemove() throws Exception {
        // The supplier's IllegalStateException is expected to come back wrapped, with its message
        // kept inside the wrapper's message.
        RegistryClientCacheException e = assertThrows(RegistryClientCacheException.class,
                () -> cache.getValueAndComputeIfAbsent("a", () -> { throw new IllegalStateException("first error"); }));
        assertTrue(e.getMessage().contains("first error"), e.getMessage());
        assertEquals(0, cache.size());
        assertNull(cache.getValue("a"));

        cache.setValueIfAbsent("a", "value");
        // A set on a key that is already present is expected to keep "value". So the remove with
        // "other" fails and "value" stays until a remove with the matching value.
        cache.setValueIfAbsent("a", "other");
        assertFalse(cache.remove("a", "other"));
        assertEquals("value", cache.getValue("a"));
        assertTrue(cache.remove("a", "value"));
        assertEquals(0, cache.size());
    }
}
