/*
 * Map that never holds an entry: writes and removals are dropped, lookups miss, size is zero, and
 * each view call returns a new empty HashSet, so callers see a cache that always misses.
 */
package com.teltavo.utils.cache.map;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AlwaysEmptyCache<T, K> implements Map<T, K> {

    @Override
    public void clear() {
    }

    @Override
    public boolean containsKey(Object key) {
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Map.Entry<T, K>> entrySet() {
        // A new set is built on each call, so anything added to it never reaches this map.
        return Sets.newHashSet();
    }

    @Override
    public K get(Object key) {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Set<T> keySet() {
        return Sets.newHashSet();
    }

    @Override
    public K put(T key, K value) {
        // Returns null, as if the key had no earlier value.
        return null;
    }

    @Override
    public void putAll(Map<? extends T, ? extends K> map) {
    }

    @Override
    public K remove(Object key) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Collection<K> values() {
        return Sets.newHashSet();
    }
}
