/*
 * Declares a string-keyed cache of InMemoryCacheV2.CacheObject entries with lookup, size,
 * full-content access and clearing.
 */
package com.lanvebex.registry.client;

import java.util.concurrent.ConcurrentHashMap;

public interface Cache {
    public ConcurrentHashMap<String, InMemoryCacheV2.CacheObject> getContent();
    public InMemoryCacheV2.CacheObject get(String key);
    public long size();
    public void clearCache();
}
