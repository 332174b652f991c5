/*
 * Receives what the engine wants recorded and builds one Event per call, stamped with the provider
 * clock's current time as its start. Each event is passed to an EventBuffer unless stop() has
 * already run. Only recordEvent consults the allowed-types filter, under this object's lock; the
 * other recorders always pass their event through. The read side (getPendingEvents,
 * hasPendingEvents, dropReceived) bypasses the buffer and works on the store directly, each call
 * in its own short session.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Data sink of the engine: turns what Engine records (events, attributes, user, enrollments, seen
 * screens) into {@link Event}s, buffers them in an {@link EventBuffer} that writes them to the
 * {@link LocalStore}, and hands the stored ones to the uploader until the server has them.
 */
class EventSink {
    /**
     * ENROLLMENT names full enrollment snapshots and ENROLLED a single new enrollment;
     * CONFIG_VERSION is the params key used only by the versioned snapshot.
     */
    static final String ENROLLMENT = "enrollment";
    static final String ENROLLED = "enrolled";
    static final String SCREENS_SHOWN = "screens_shown";
    static final String SCREENS_HIDDEN = "screens_hidden";
    static final String CONFIG_VERSION = "configVersion";

    private final StoreProvider storeProvider;
    private final ConfigProvider provider;
    private final EventBuffer buffer;
    /**
     * Null means no filter. Guarded by this object's monitor, which recordEvent also takes before
     * reading it.
     */
    private Set<EventType> allowedTypes = null;
    /**
     * Volatile, so a stop() on one thread is seen by add() on another without locking.
     */
    private volatile boolean shutdown = false;

    EventSink(StoreProvider storeProvider, ConfigProvider provider) {
        this.storeProvider = storeProvider;
        this.provider = provider;
        this.buffer = EventBuffer.create(storeProvider, provider, ExecutorHolder.scheduler);
    }

    /** Sets the event kinds the server accepts; events of other kinds are dropped. */
    synchronized void setAllowedTypes(Set<EventType> allowedTypes) {
        // Copies the set, so later changes to the caller's set do not alter the filter; null stays
        // null, the same state allowAllTypes sets.
        this.allowedTypes = allowedTypes == null ? null : new HashSet<EventType>(allowedTypes);
    }

    /** The accepted kinds are not known (yet): keep events of every kind. */
    synchronized void allowAllTypes() {
        allowedTypes = null;
    }

    /** Records the enrolled tests after a config of the given version was applied (-1: reset). */
    void recordEnrollments(long configVersion, Set<Long> enrolledIds, List<? extends EventEntry> tests) {
        // The config version travels in params, so it appears in the JSON under the "params" key
        // next to the shared fields.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(CONFIG_VERSION, configVersion);
        // The limit is the number of enrolled ids, e.g. three enrolled tests give limit 3. The
        // tests list is copied into a new ArrayList, so the event does not share the caller's
        // list.
        add(CollectedEvents.createBuilder().setLimit(enrolledIds.size()).setIds(enrolledIds)
                .setEntries(new ArrayList<EventEntry>(tests)).setEventParams(params).setEventName(ENROLLMENT).setEventStart(now()).build());
    }

    /** Records the enrolled tests. */
    void recordEnrollments(Set<Long> enrolledIds, List<? extends EventEntry> tests) {
        // Same as the versioned overload but with no params, so the written event has no "params"
        // key.
        add(CollectedEvents.createBuilder().setLimit(enrolledIds.size()).setIds(enrolledIds)
                .setEntries(new ArrayList<EventEntry>(tests)).setEventName(ENROLLMENT).setEventStart(now()).build());
    }

    /** Records one newly enrolled test. */
    void recordEnrollment(EventEntry test) {
        // A single entry with limit 1 and a one-element id set; test must not be null, since its
        // id is read before anything else.
        add(CollectedEvents.createBuilder().setLimit(1).setIds(Collections.singleton(test.getId()))
                .setEntries(Collections.singletonList(test)).setEventName(ENROLLED).setEventStart(now()).build());
    }

    /** Records an event of the given kind. */
    void recordEvent(String name, EventType type, Map<String, Object> properties) {
        // Only the filter check holds the lock; building and buffering happen outside it. A kind
        // absent from a non-null allowed set drops the event, e.g. an allowed set of
        // {ALWAYS_INCLUDED} drops a FIRST_FEATURE event.
        synchronized (this) {
            if (allowedTypes != null && !allowedTypes.contains(type)) {
                return;
            }
        }
        add(EventRecord.createBuilder().setLabel(name).setTarget(type).setExtras(properties)
                .setEventName(name).setEventStart(now()).build());
    }

    /** Records a named group of attributes. */
    void recordAttributes(String name, Map<String, Object> attributes) {
        add(PropertiesEvent.createBuilder().setName(name).setProperties(attributes).setEventStart(now()).build());
    }

    /** Records the user id. */
    void recordUserId(String userId) {
        // The user id goes in as the label; no event name is set, so the name stays null and
        // toJson leaves it out.
        add(TaggedValue.createBuilder().setLabel(userId).setEventStart(now()).build());
    }

    /** Records screens (view selectors) that became visible. */
    void recordScreensShown(List<AttributeSet> screens) {
        add(SelectorListEvent.createBuilder().setItems(screens).setEventName(SCREENS_SHOWN).setEventStart(now()).build());
    }

    /** Records screens (view selectors) that are no longer visible. */
    void recordScreensHidden(List<AttributeSet> screens) {
        add(SelectorListEvent.createBuilder().setItems(screens).setEventName(SCREENS_HIDDEN).setEventStart(now()).build());
    }

    /** The stored events not yet received by the server, oldest first. */
    List<JSONObject> getPendingEvents() {
        // The read happens before open(), and close() in finally releases the session even if
        // getEvents or open throws.
        ChangeListener session = storeProvider.getStore().openSession();
        try {
            List<JSONObject> events = session.getEvents();
            session.open();
            return events;
        } finally {
            session.close();
        }
    }

    /** Drops the given stored events: the server has received them. */
    void dropReceived(List<JSONObject> sent, HttpURLConnection response) {
        ChangeListener session = storeProvider.getStore().openSession();
        try {
            // Removal is done in the store's session, not in the buffer, so only events that were
            // already written to the store can be dropped here.
            session.onEventsReceived(sent);
            session.open();
        } finally {
            session.close();
        }
    }

    /** Whether stored events wait for upload. */
    boolean hasPendingEvents() {
        ChangeListener session = storeProvider.getStore().openSession();
        try {
            // Counts what is stored, so events still waiting in the buffer are not included.
            int count = session.size();
            session.open();
            return count > 0;
        } finally {
            session.close();
        }
    }

    /** Stops recording. */
    void stop() {
        // The flag is set before the buffer is cancelled, so add() already refuses new events
        // while cancel runs; every record call after this point is silently ignored.
        shutdown = true;
        buffer.cancel();
    }

    /**
     * Every event start comes from the provider's clock, so replacing that clock changes all
     * timestamps recorded here.
     */
    private long now() {
        return provider.getClock().nowMillis();
    }

    private void add(Event event) {
        if (shutdown) {
            return;
        }
        buffer.add(event);
    }
}
