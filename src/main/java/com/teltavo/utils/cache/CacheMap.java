package com.teltavo.utils.cache;

import com.teltavo.utils.cache.map.AlwaysEmptyCache;
import com.teltavo.utils.cache.map.FixedSizeCache;
import com.teltavo.utils.cache.map.UnlimitedSizeCache;
import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds a thread local copy of a cache map with the intent that the operations on the map will not need to be threadsafe.
 * 
 * If the system property disableInternalCaching is set to "true", an always empty cache is used instead, so nothing is cached.
 * 
 * @param <T>
 *            - class of the keys
 * @param <K>
 *            - class of the values
 */
public class CacheMap<T, K> implements Map<T, K> {
    /**
     * Compared with "true" exactly and case-sensitively, and only when a CacheMap is constructed.
     */
    private static final String DISABLE_INTERNAL_CACHING_SYSTEM_PROPERTY = "disableInternalCaching";

    private static final Logger LOG = Logger.getLogger(CacheMap.class);

    private final String name;
    private final EventBus eventBus;
    /**
     * Each thread gets its own map, so entries put on one thread are invisible to others. Clear and
     * remove events reach every thread's map on the posting thread, so each access locks the map.
     */
    private final ThreadLocal<Map<T, K>> cacheHolder;

    /**
     * Creates a simple cache that is not size restricted.
     * 
     * @param name
     *            - a name for this cache
     */
    protected CacheMap(String name, EventBus eventBus) {
        this(name, eventBus, new SimpleMapThreadLocal<>(name, eventBus));
    }

    /**
     * Creates a simple cache that is size restricted.
     * 
     * @param name
     *            - a name for this cache
     */
    protected CacheMap(String name, int cacheSize, EventBus eventBus) {
        this(name, eventBus, new FixedSizeMapThreadLocal<>(name, cacheSize, eventBus));
    }

    private CacheMap(String name, EventBus eventBus, ThreadLocal<Map<T, K>> threadLocal) {
        // Checked once per instance; changing the property later does not affect existing caches.
        if ("true".equals(System.getProperty(DISABLE_INTERNAL_CACHING_SYSTEM_PROPERTY))) {
            LOG.info("Internal caching is disabled.");
            cacheHolder = new AlwaysEmptyMapThreadLocal<T, K>();
        } else {
            cacheHolder = threadLocal;
        }

        this.name = name;
        this.eventBus = eventBus;

        // Reads the given thread local rather than cacheHolder, so the constructing thread's map
        // is created here even when caching is disabled.
        final Map<T, K> map = threadLocal.get();
        LOG.debug(String.format(logString() + " created using %s", map.getClass().getSimpleName()));
    }

    /**
     * cacheHolder.get() creates the calling thread's map if absent. The internal map's identity
     * distinguishes per-thread copies in logs.
     */
    private String logString() {
        return String.format("CacheMap @%x / internal map @%x / name: %s - ",
            System.identityHashCode(this),
            System.identityHashCode(cacheHolder.get()),
            this.name);
    }

    /**
     * Returns the calling thread's map, creating it on first access from that thread.
     */
    public Map<T, K> getCache() {
        return cacheHolder.get();
    }

    @Override
    public int size() {
        synchronized (getCache()) {
            return getCache().size();
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (getCache()) {
            return getCache().isEmpty();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        synchronized (getCache()) {
            return getCache().containsKey(key);
        }
    }

    @Override
    public boolean containsValue(Object value) {
        synchronized (getCache()) {
            return getCache().containsValue(value);
        }
    }

    @Override
    public K get(Object key) {
        final K k;
        synchronized (getCache()) {
            k = getCache().get(key);
        }
        // The guard avoids formatting on every lookup. A stored null value is logged as a miss.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(logString() + "cache %s on key '%s'", k == null ? "miss" : "hit", key));
        }
        return k;
    }

    @Override
    public K put(T key, K value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(logString() + "adding  key '%s'", key));
        }

        // Unlike remove and clear, put posts no event.
        synchronized (getCache()) {
            return getCache().put(key, value);
        }
    }

    @Override
    public K remove(Object key) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(logString() + "removing key '%s'", key));
        }
        // Removes locally, then posts the key so other listeners can drop it; the event is posted
        // even if the key was absent, and outside the lock, so two posting threads cannot deadlock.
        final K retVal;
        synchronized (getCache()) {
            retVal = getCache().remove(key);
        }
        eventBus.post(new RemoveKeyFromCacheEvent(name, key));
        return retVal;
    }

    @Override
    public void putAll(Map<? extends T, ? extends K> m) {
        synchronized (getCache()) {
            getCache().putAll(m);
        }
    }

    @Override
    public void clear() {
        // Captured before clearing, for the log line.
        final int num;
        synchronized (getCache()) {
            num = getCache().size();
            getCache().clear();
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(logString() + "cleared of " + num + " entries");
        }

        /*
         * post the events on the given eventBus so that registered cache map objects can hear about the event and proceed 
         * to clean themselves up.
         */
        eventBus.post(new ClearCacheEvent(name));
    }

    @Override
    public Set<T> keySet() {
        // Views of the calling thread's map; another thread sees different contents.
        return getCache().keySet();
    }

    @Override
    public Collection<K> values() {
        return getCache().values();
    }

    @Override
    public Set<Map.Entry<T, K>> entrySet() {
        return getCache().entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the calling thread's contents, so the result can differ between threads.
        synchronized (getCache()) {
            return getCache().equals(o);
        }
    }

    @Override
    public int hashCode() {
        synchronized (getCache()) {
            return getCache().hashCode();
        }
    }

    /**
     * Keeps each thread's map, and takes the maps of threads that have ended off the bus whenever
     * another thread's map is created, so short-lived threads leave no map behind.
     */
    private static <T, K> Map<T, K> register(Map<Thread, Map<T, K>> threadMaps, Map<T, K> map, EventBus eventBus) {
        synchronized (threadMaps) {
            Iterator<Map.Entry<Thread, Map<T, K>>> it = threadMaps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Thread, Map<T, K>> entry = it.next();
                if (!entry.getKey().isAlive()) {
                    eventBus.unregister(entry.getValue());
                    it.remove();
                }
            }
            threadMaps.put(Thread.currentThread(), map);
        }
        return map;
    }

    /**
     * initialValue runs once per thread, giving each thread its own fixed-size cache with the same
     * name and bus.
     */
    private static final class FixedSizeMapThreadLocal<T, K> extends ThreadLocal<Map<T, K>> {
        private final Map<Thread, Map<T, K>> threadMaps = new HashMap<>();
        private final int cacheSize;
        private final EventBus eventBus;
        private final String name;

        public FixedSizeMapThreadLocal(String name, int cacheSize, EventBus eventBus) {
            this.cacheSize = cacheSize;
            this.eventBus = eventBus;
            this.name = name;
        }

        @Override
        public Map<T, K> initialValue() {
            return register(threadMaps, new FixedSizeCache<T, K>(name, cacheSize, eventBus), eventBus);
        }
    }

    private static final class SimpleMapThreadLocal<T, K> extends ThreadLocal<Map<T, K>> {
        private final Map<Thread, Map<T, K>> threadMaps = new HashMap<>();
        private final EventBus eventBus;
        private final String name;

        public SimpleMapThreadLocal(String name, EventBus eventBus) {
            this.eventBus = eventBus;
            this.name = name;
        }

        @Override
        public Map<T, K> initialValue() {
            return register(threadMaps, new UnlimitedSizeCache<T, K>(name, eventBus), eventBus);
        }
    }

    /**
     * Used when caching is disabled.
     */
    private static final class AlwaysEmptyMapThreadLocal<T, K> extends ThreadLocal<Map<T, K>> {

        @Override
        public Map<T, K> initialValue() {
            return new AlwaysEmptyCache<T, K>();
        }
    }
}
