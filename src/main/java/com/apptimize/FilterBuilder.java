/*
 * Collects a sample limit, a set of ids and a list of entries through chained setters, then hands
 * the builder to CollectedEvents on build. The package-level static accessors expose the stored
 * values. Each setter keeps the caller's reference as given, so later changes to that Set or List
 * remain visible.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends EventBuilder<T, CollectedEvents> {

    /**
     * Stays 0 until setLimit is called; ids and entries stay null until set.
     */
    private int sampleCount;
    private Set<Long> ids;
    private List<EventEntry> entries;

    public FilterBuilder(BuilderContext context) {
        super(context);
    }

    public T setLimit(int limit) {
        this.sampleCount = limit;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<EventEntry> entries) {
        this.entries = entries;
        return self();
    }

    @Override
    public CollectedEvents build() {
        return new CollectedEvents(this);
    }

    static int sampleCount(FilterBuilder<?> builder) {
        return builder.sampleCount;
    }

    static Set<Long> eventIds(FilterBuilder<?> builder) {
        return builder.ids;
    }

    static List<EventEntry> entries(FilterBuilder<?> builder) {
        return builder.entries;
    }
}
