/*
 * Keeps a ViewBinder and a list of AttributeSets per key in two maps that share one key space. All
 * access synchronizes on this object, and readers get copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The ViewBinder and the component sublist kept for each tracked key
// (Activity, view reference or object).
class ItemMap<K> {
    private final Map<K, ViewBinder> items;
    private final Map<K, List<AttributeSet>> lists;

    ItemMap(boolean weakKeys) {
        if (weakKeys) {
            // With weak keys, an entry leaves both maps once its key is no longer reachable
            // elsewhere.
            items = new WeakHashMap<K, ViewBinder>();
            lists = new WeakHashMap<K, List<AttributeSet>>();
        } else {
            items = new HashMap<K, ViewBinder>();
            lists = new HashMap<K, List<AttributeSet>>();
        }
    }

    synchronized ViewBinder get(K key) {
        return items.get(key);
    }

    synchronized void put(K key, ViewBinder item) {
        items.put(key, item);
    }

    synchronized void put(K key, List<AttributeSet> list) {
        lists.put(key, list);
    }

    synchronized List<AttributeSet> find(K key) {
        return lists.get(key);
    }

    synchronized void remove(K key) {
        // Clears the key from both maps together so they stay in step.
        items.remove(key);
        lists.remove(key);
    }

    synchronized Collection<ViewBinder> values() {
        // Returns a copy, so callers can iterate while other threads change the map.
        return new ArrayList<ViewBinder>(items.values());
    }

    synchronized Collection<K> keys() {
        // Takes the union of both key sets; a key present in both is listed once.
        List<K> keys = new ArrayList<K>(items.keySet());
        for (K key : lists.keySet()) {
            if (!items.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
