package com.teltavo.utils.cache;

/**
 * The Class RemoveKeyFromCacheEvent indicates that a particular cache entry should be removed from the cache.
 * This event is published on the eventBus of the cache handler. The cache instance to have an entry removed is identified by name and removedKey indicates the
 * cache key to be removed.
 */
public class RemoveKeyFromCacheEvent {

    /**
     * Typed Object because Map.remove accepts any object; it is the key exactly as passed to
     * remove, possibly absent from the cache.
     */
    private final Object removedKey;
    private final String cacheName;

    public RemoveKeyFromCacheEvent(String name, Object removedObject) {
        this.cacheName = name;
        removedKey = removedObject;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Object getRemovedKey() {
        return removedKey;
    }

}
