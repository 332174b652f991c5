/*
 * Keeps named tag sets and a copy of the identity attributes. setTags replaces a set and tells the
 * listeners only when its content differs. The listener from configTagsListener calls setTags with
 * each loaded config's tags, on success and on failure alike, before it runs the request. Getters
 * return copies, so callers cannot change the registry.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tag registry: the named tag sets used for targeting (the tags of the loaded config among them)
 * and the identity attributes of this install.
 */
class TagRegistry {
    static final String CONFIG_TAGS = "config";

    private final Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
    private final Map<String, Object> identity;
    /**
     * Copy-on-write, so a listener can be added while a notification loop is running.
     */
    private final List<TagChangeListener> listeners = new CopyOnWriteArrayList<TagChangeListener>();

    TagRegistry(Map<String, Object> identity) {
        // A null identity map becomes an empty one; a given map is copied.
        this.identity = identity == null ? new HashMap<String, Object>() : new HashMap<String, Object>(identity);
    }

    void addListener(TagChangeListener listener) {
        listeners.add(listener);
    }

    /** The config listener that records the tags of each loaded config. */
    BitmapSource configTagsListener() {
        return new BitmapSource() {
            @Override
            public void onSuccess(ConfigBase configBase, BaseTask request) {
                setTags(CONFIG_TAGS, configBase.getTags());
                // The request runs only after the tags are recorded and the listeners have been
                // told.
                request.run();
            }

            @Override
            public void onFailure(ConfigBase configBase, BaseTask request) {
                setTags(CONFIG_TAGS, configBase.getTags());
                request.run();
            }
        };
    }

    /** Replaces one tag set; listeners are told when it changed. */
    void setTags(String name, List<String> values) {
        // Null values mean an empty set, and duplicates collapse: [a, a, b] is stored as {a, b}.
        Set<String> set = values == null ? new HashSet<String>() : new HashSet<String>(values);
        synchronized (this) {
            // Equal content counts as no change, so no listener is told.
            if (set.equals(tags.get(name))) {
                return;
            }
            tags.put(name, set);
        }
        // Listeners run outside the lock, so a listener that calls back into the registry does not
        // block on it.
        for (TagChangeListener listener : listeners) {
            listener.onTagsChanged();
        }
    }

    synchronized Map<String, Set<String>> getTagSets() {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> entry : tags.entrySet()) {
            result.put(entry.getKey(), new HashSet<String>(entry.getValue()));
        }
        return result;
    }

    synchronized Identity getIdentity() {
        return new Identity(new HashMap<String, Object>(identity));
    }
}
