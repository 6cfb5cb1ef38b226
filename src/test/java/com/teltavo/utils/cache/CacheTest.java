/*
 * Exercises the maps from CacheHandlerImpl through behaviour alone: eviction by size, how remove
 * and clear spread across maps, per-thread contents, removal of ended threads' maps from an
 * EventBus, and the disableInternalCaching switch. Each test builds its own handler.
 */
package com.teltavo.utils.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void fixedSizeCacheDropsItsEldestEntry() {
        CacheMap<String, Integer> cache = new CacheHandlerImpl().createCacheMap("fixed", 2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // With a limit of 2, the third put pushes out "a", the first one, and the key set keeps
        // insertion order, giving [b, c].
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(cache.keySet().toArray()));
        assertNull(cache.get("a"));
    }

    @Test
    void clearAndRemoveReachCachesOfTheSameName() {
        CacheHandler handler = new CacheHandlerImpl();
        CacheMap<String, Integer> first = handler.createCacheMap("prices");
        CacheMap<String, Integer> second = handler.createCacheMap("prices", 10);
        CacheMap<String, Integer> other = handler.createCacheMap("other");
        CacheMap<String, Integer> elsewhere = new CacheHandlerImpl().createCacheMap("prices");
        for (CacheMap<String, Integer> cache : Arrays.asList(first, second, other, elsewhere)) {
            cache.put("a", 1);
            cache.put("b", 2);
        }

        // first and second share a name and a handler, so removing "a" through first hides it in
        // second; other has another name and elsewhere another handler, so both keep it.
        first.remove("a");
        assertEquals(null, second.get("a"));
        assertEquals(Integer.valueOf(1), other.get("a"));
        assertEquals(Integer.valueOf(1), elsewhere.get("a"));

        // Clearing spreads the same way: emptying second empties first, while other keeps its two
        // entries.
        second.clear();
        assertTrue(first.isEmpty());
        assertEquals(2, other.size());

        // Empties this handler's maps whatever their name, but not elsewhere, which belongs to
        // another handler.
        handler.clearCaches();
        assertTrue(other.isEmpty());
        assertEquals(2, elsewhere.size());
    }

    @Test
    void eachThreadSeesItsOwnContents() throws Exception {
        CacheMap<String, Integer> cache = new CacheHandlerImpl().createCacheMap();
        cache.put("a", 1);
        // Starts at -1 so that a null read later shows the thread's get really returned null.
        AtomicReference<Integer> seen = new AtomicReference<>(-1);
        Thread thread = new Thread(() -> {
            seen.set(cache.get("a"));
            cache.put("a", 2);
        });
        thread.start();
        thread.join();
        assertNull(seen.get());
        assertEquals(Integer.valueOf(1), cache.get("a"));
    }

    @Test
    void mapsOfEndedThreadsLeaveTheBus() throws Exception {
        AtomicInteger registered = new AtomicInteger();
        // Counts net registrations, so the final count is how many objects stay on the bus.
        EventBus bus = new EventBus() {
            @Override
            public void register(Object object) {
                registered.incrementAndGet();
                super.register(object);
            }

            @Override
            public void unregister(Object object) {
                registered.decrementAndGet();
                super.unregister(object);
            }
        };
        CacheMap<String, Integer> cache = new CacheHandlerImpl(bus).createCacheMap("short", 5);
        for (int i = 0; i < 3; i++) {
            // Each thread is joined before the next starts, so the three never overlap.
            Thread thread = new Thread(() -> cache.put("a", 1));
            thread.start();
            thread.join();
        }
        // This thread's map and the last thread's, taken off when the next thread's map is made
        assertEquals(2, registered.get());
    }

    @Test
    void disabledCachingKeepsNothing() {
        // Cleared in finally so it cannot leak into later tests in the same JVM.
        System.setProperty("disableInternalCaching", "true");
        try {
            CacheMap<String, Integer> cache = new CacheHandlerImpl().createCacheMap(5);
            cache.put("a", 1);
            assertNull(cache.get("a"));
            assertTrue(cache.isEmpty());
        } finally {
            System.clearProperty("disableInternalCaching");
        }
    }
}
