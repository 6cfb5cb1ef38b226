package com.teltavo.utils.cache;

import com.google.common.eventbus.EventBus;

import org.apache.log4j.Logger;

/**
 * Every cache created here shares this handler's bus, which carries clear-all, clear-by-name and
 * remove-key events between them.
 */
public class CacheHandlerImpl implements CacheHandler {
    private static final Logger LOG = Logger.getLogger(CacheHandlerImpl.class);

    private final EventBus eventBus;

    /**
     * Each default-constructed handler has its own bus, so its caches never see another handler's
     * events.
     */
    public CacheHandlerImpl() {
        this(new EventBus("Default Event Bus"));
    }

    public CacheHandlerImpl(EventBus eventBus) {
        this.eventBus = eventBus;
        LOG.trace("Creating cache handler.");
    }

    @Override
    public void clearCaches() {
        LOG.trace("Clearing all caches.");
        // Only posts; the handler holds no cache references, so clearing depends on subscribers of
        // this bus.
        eventBus.post(new ClearAllCachesEvent());
    }

    /**
     * @param name - a name that makes sense for this cache
     * @param maxSize - the max size for this CacheMap
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new size restricted CacheMap
     */
    @Override
    public <T, K> CacheMap<T, K> createCacheMap(String name, int maxSize) {
        return new CacheMap<T, K>(name, maxSize, eventBus);
    }

    /**
     * @param name - a name that makes sense for this cache
     * @param <T> - generic type specifying the key for this CacheMap
     * @param <K> - generic type specifying the value for this CacheMap
     * @return a new CacheMap that is not size restricted
     */
    @Override
    public <T, K> CacheMap<T, K> createCacheMap(String name) {
        return new CacheMap<T, K>(name, eventBus);
    }

    @Override
    public <T, K> CacheMap<T, K> createCacheMap(int maxSize) {
        // All unnamed caches share the name "default", so name-based events cannot tell them
        // apart.
        return createCacheMap("default", maxSize);
    }

    @Override
    public <T, K> CacheMap<T, K> createCacheMap() {
        return createCacheMap("default");
    }
}
