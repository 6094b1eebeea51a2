package com.lanvebex.registry.client;

import com.lanvebex.registry.client.exceptions.RegistryClientCacheException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InMemoryCache class implements a thread safe caching mechanism. Getting value
 * from the cache if the value is absent computes it by calling
 * Task.call().Task.call() may be a long time operation but is thread safe per
 * entry in the cache.
 *
 *
 */
public class InMemoryCacheV2<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryCacheV2.class);

    // Concurrent hash map to support concurrent access
    // A Future<V> is used because a call to it computes the value once
    private final ConcurrentMap<K, Future<V>> cache = new ConcurrentHashMap<>();

    /**
     * Value type held by the cache; the three-argument constructor leaves serviceDTO null until
     * setServiceDTO is called.
     */
    public static class CacheObject {
        PlatformsDTO platforms;
        ServiceDTO serviceDTO;
        String lastModified;
        String lastCheckSince;

        public CacheObject(PlatformsDTO platforms, String lastModified, String lastCheckSince) {
            this.platforms = platforms;
            this.lastModified = lastModified;
            this.lastCheckSince = lastCheckSince;
        }

        public CacheObject() {
        }

        public PlatformsDTO getPlatforms() {
            return this.platforms;
        }

        public String getLastModified() {
            return this.lastModified;
        }

        public String getLastCheckSince() {
            return this.lastCheckSince;
        }

        /**
         * Returns the value just stored, not the previous one.
         */
        public String setLastCheckSince(String newLastCheckSince) {
            this.lastCheckSince = newLastCheckSince;
            return newLastCheckSince;
        }

        public ServiceDTO getServiceDTO() {
            return serviceDTO;
        }

        public void setServiceDTO(ServiceDTO serviceDTO) {
            this.serviceDTO = serviceDTO;
        }
    }

    /*
     * Returns the future mapped to the key. If none is present, a new task is
     * put atomically with putIfAbsent and run by the thread that inserted it;
     * other threads get the future already present in the map.
     */
    private Future<V> createFutureIfAbsent(K key, Callable<V> task) {

        /*
         * Actions in a thread prior to placing an object into a concurrent
         * collection happen-before actions subsequent to the access or removal
         * of that element from the collection in another thread.
         */
        Future<V> valueFuture = cache.get(key);

        // Fast path: an existing future, finished or still running, is returned without building a
        // task.
        if (valueFuture == null) {
            // Create the value computation task
            FutureTask<V> localFuture = new FutureTask<>(task);
            // On concurrent put, we make sure that only one value is add.
            //  setting to future task is thread safe
            valueFuture = cache.putIfAbsent(key, localFuture);
            // Only the thread whose putIfAbsent returned null owns localFuture and runs it on its
            // own thread; the others drop their unused task and return the future already mapped.
            if (valueFuture == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Run computing cache value task"); //NOSONAR - False positive as no log of sensitive information is done.
                }
                //on ajoute controle sur la taille max de cache,
                // si le cache est plus que la limite sup donnée, on vide une partie du cahce
                int nbElemToRemove = cache.size() - 15999;
                // Eviction starts only at 20000 or more entries, the new one included, and trims
                // back to 15999: 20000 entries gives 4001 removals, while 19999 gives 4000 and no
                // eviction.
                if (nbElemToRemove > 4000) {
                    Set<K> removedKeys = new HashSet<>();
                    // Entries go in map iteration order, not by age or use; remove(cKey, fn)
                    // leaves a key alone if its future was replaced meanwhile.
                    cache.forEach((K cKey, Future<V> fn) -> {
                        if (removedKeys.size() < nbElemToRemove) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Cleaning the cache object with key: {} because max cache size reached", cKey);
                            }
                            cache.remove(cKey, fn);
                            removedKeys.add(cKey);
                        }
                    });
                }
                // Run the computing task
                // synchronous computing
                // avoid concurrent parallel
                localFuture.run();

                // Reached once the task has finished; a failure is stored in the future and only
                // surfaces later in get.
                if (logger.isDebugEnabled()) {
                    logger.debug("Cache value computed with key : {}", key); //NOSONAR - False positive as no log of sensitive information is done.
                }
                return localFuture;
            }
        }
        if (logger.isDebugEnabled()){
            logger.debug("Value retrieved from cache : {}", key); //NOSONAR - False positive as no log of sensitive information is done.
        }
        return valueFuture;
    }

    /**
     * Returns the new value associated with the specified key in this L1 cache or
     * if the key does not exist, it associates the new value by executing
     * task.call to compute the value and add the value in this cache. The
     * method run if the value is absent the task.call method in
     * synchronous way by only one thread at a time. Other call of get with the key
     * while the value is not computed block only one call with the same key.
     *
     * @param key key of the value to get
     * @param task a task to execute to compute the value if it's absent
     *
     * @return the value for the key in this cache
     * @see #createFutureIfAbsent(Object, Callable)
     */
    public V getValueAndComputeIfAbsent(K key, Callable<V> task) throws RegistryClientCacheException {
        // The inserting caller has already computed the value; other callers on the same key block
        // in get until it is done.
        Future<V> f = createFutureIfAbsent(key, task);
        return this.get(key, f);
    }

    /**
     * Returns the value associated with the specified key in this cache
     * @param key
     * @return the value mapped to the key
     */
    public V getValue(K key) throws RegistryClientCacheException {
        // Get the future in cache
        Future<V> f = cache.get(key);
        // Never computes: an absent key gives null, while a key still being computed blocks until
        // it finishes.
        if (null == f) {
            //if no future value exists returns null
            return null;
        }
        return get(key, f);
    }

    /**
     *
     * @param key
     * @param value
     */
    public void setValueIfAbsent(K key, V value) {
        // ConcurrentMap guarantees on atomic put
        createFutureIfAbsent(key, () -> value);
    }

    /**
     * Remove the pair (key,value) from the cache.
     * If the computation of the entry threw an exception, the entry is removed as well.
     *
     * @param key
     * @param value
     * @return true if and only if the object is removed from the cache
     * otherwise false
     */
    public boolean remove(K key, V value) throws RegistryClientCacheException {
        // Get the future in cache
        Future<V> f = cache.get(key);
        // Blocks until the entry is computed; a failed computation throws from get and evicts the
        // entry instead of returning false. remove(key, f) only succeeds while that same future is
        // still mapped.
        if (null != f) {
            // Remove the object only if the value of the entry is the same.
            if (this.get(key, f).equals(value)) {
                logger.debug("Removing the cache object with key : {}", key);
                return cache.remove(key, f);
            }
        }
        return false;
    }

    /**
     * Get the value from the f Future. If the computation failed, the entry
     * is removed and an exception is thrown.
     *
     */
    private V get(K key, Future<V> f) throws RegistryClientCacheException {
        // Every failure path throws RegistryClientCacheException, so callers never receive a
        // partial value.
        try {
            // Get the value or blocks untill computed
            return f.get();
        } catch (InterruptedException rce) {
            logger.error("Failed to get value from future, thread was interrupted caused by :", rce);
            // Reset the thread interruption
            Thread.currentThread().interrupt();
            RegistryClientCacheException rcce = new RegistryClientCacheException("Failed to get value from future, thread was interrupted");
            rcce.setStackTrace(rce.getStackTrace());
            throw rcce;
        } catch (ExecutionException |RuntimeException re) {
            logger.error("Failed to get value from future, computation of key :{} ", key);
            if (logger.isDebugEnabled()) {
                logger.debug("Remove failed future object with key : {} and future value : {}", key, f); //NOSONAR - False positive as no log of sensitive information is done.
            }
            // Dropping the failed future lets the next call recompute the key instead of
            // rethrowing the stored failure; remove(key, f) spares a newer future put under the
            // same key.
            cache.remove(key, f);
            RegistryClientCacheException rcce = new RegistryClientCacheException("Failed to get value from future, computation of key " + key + " threw an exception with message : " + re.getMessage());
            // The new exception takes the cause's stack trace, not the cause itself.
            rcce.setStackTrace(re.getStackTrace());
            throw rcce;
        }
    }

    /**
     * Returns the number of elements in this cache.  If this cache contains
     * more than <tt>Integer.MAX_VALUE</tt> elements, returns
     * <tt>Integer.MAX_VALUE</tt>.
     *
     * @return the number of elements in this cache
     */
    public int size() {
        return cache.size();
    }

    /**
     * Removes all of the elements from this cache.
     * The cache will be empty after this call returns.
     */
    public void clear()  {
    	// Clear the cache
    	this.cache.clear();
    }
}
