package com.teltavo.utils.cache;

/**
 * <p>
 * This simple interface helps to expose a very simple way of interfacing with the internals of our caching system.
 * </p>
 * 
 * <p>
 * Any class implementing this interface is able to do the following:
 * <ul>
 * <li>Create a new thread local {@link CacheMap} (see {@link #createCacheMap(String)}) when minimal overhead on get/put is desired.</li>
 * <li>Clear all caches (see {@link #clearCaches()})</li>
 * </ul>
 * </p>
 */
public interface CacheHandler {

    /**
     * @param name - a name that makes sense for this cache
     * @param maxSize - the max size for this CacheMap
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new size restricted CacheMap
     */
    public <T, K> CacheMap<T, K> createCacheMap(String name, int maxSize);

    /**
     * @param name - a name that makes sense for this cache
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new CacheMap that is not size restricted
     */
    public <T, K> CacheMap<T, K> createCacheMap(String name);

    /**
     * @param maxSize - the max size for this CacheMap
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new default CacheMap
     */
    public <T, K> CacheMap<T, K> createCacheMap(int maxSize);

    /**
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new default CacheMap
     */
    public <T, K> CacheMap<T, K> createCacheMap();

    /**
     * Clears out all caches.
     */
    public void clearCaches();
}
