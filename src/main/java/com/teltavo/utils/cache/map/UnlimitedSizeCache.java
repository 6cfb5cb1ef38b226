/*
 * Unbounded HashMap cache, identified by a name, that listens on a Guava EventBus. Any
 * ClearAllCachesEvent empties it, while ClearCacheEvent and RemoveKeyFromCacheEvent act only when
 * their cache name equals this name. The event handlers synchronize on the map instance; the
 * inherited map methods do not.
 */
package com.teltavo.utils.cache.map;

import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.teltavo.utils.cache.ClearCacheEvent;
import com.teltavo.utils.cache.RemoveKeyFromCacheEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class UnlimitedSizeCache<T, K> extends HashMap<T, K> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(UnlimitedSizeCache.class);
    private final String name;

    public UnlimitedSizeCache(String name, EventBus eventBus) {
        super();
        this.name = name;
        // From here on, the bus calls the @Subscribe methods below for each matching event posted.
        eventBus.register(this);
    }

    @Subscribe
    public synchronized void clearCache(ClearAllCachesEvent event) {
        // The guard skips building the message string when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Clearing cache " + name + " because ClearAllCachesEvent was received.");
        }
        clear();
    }

    @Subscribe
    public synchronized void clearCache(ClearCacheEvent event) {
        if (name.equals(event.getCacheName())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Clearing cache " + name + " because ClearCacheEvent was received.");
            }
            clear();
        }
    }

    @Subscribe
    public synchronized void removeObject(RemoveKeyFromCacheEvent event) {
        if (name.equals(event.getCacheName())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Removing %s from cache named %s because event was received.",
                                        event.getRemovedKey(),
                                        event.getCacheName()));
            }
            // Removing a key that is absent leaves the map unchanged.
            remove(event.getRemovedKey());
        }
    }
}
