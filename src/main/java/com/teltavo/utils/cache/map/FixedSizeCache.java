package com.teltavo.utils.cache.map;

import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.teltavo.utils.cache.ClearCacheEvent;
import com.teltavo.utils.cache.RemoveKeyFromCacheEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A cache implemented using a {@link LinkedHashMap}. Unlike a regular
 * HashMap, the size of a FixedSizeCache will never exceed the cache
 * size. If there are more entries than allowed in the cache,
 * {@link #removeEldestEntry(Map.Entry)} ensures that the oldest entry
 * is removed from the cache.
 * The cache registers itself on the given EventBus and reacts to
 * cache clearing and key removal events.
 * 
 */
public class FixedSizeCache<T, K> extends LinkedHashMap<T, K> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FixedSizeCache.class);
    
    private final int cacheSize;
    private final String name;

    public FixedSizeCache(String name, int cacheSize, EventBus eventBus) {
        super();
        
        this.cacheSize = cacheSize;
        this.name = name;
        eventBus.register(this);
    }
 
    @Override
    protected boolean removeEldestEntry(Map.Entry<T, K> eldest) {
        return size() > cacheSize;
    }
    
    @Subscribe
    public synchronized void clearCache(ClearCacheEvent event) {
        if (name.equals(event.getCacheName())) {
            LOG.trace("Clearing cache " + name + " because ClearCacheEvent was received.");
            clear();
        }
    }
    
    @Subscribe
    public synchronized void clearCache(ClearAllCachesEvent event) {
        LOG.trace("Clearing cache " + name + " because ClearAllCachesEvent was received.");
        clear();
    }
    
    @Subscribe
    public synchronized void removeObject(RemoveKeyFromCacheEvent event) {
        if (name.equals(event.getCacheName())) {
            LOG.trace(String.format("Removing %s from cache named %s because event was received.", event.getRemovedKey(), event.getCacheName()));
            remove(event.getRemovedKey());
        }
    }
}
