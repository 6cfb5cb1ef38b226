package com.teltavo.utils.cache;

/**
 * The Class ClearCacheEvent indicates that a particular cache instance should clear itself out.
 * This event is published on the eventBus of the cache handler. The cache instance to be cleared is identified by name.
 */
public class ClearCacheEvent {
    /**
     * Must match the name the target cache was created with; unnamed caches all use "default".
     */
    private final String name;

    public ClearCacheEvent(String name) {
        this.name = name;
    }

    public String getCacheName() {
        return name;
    }

}
