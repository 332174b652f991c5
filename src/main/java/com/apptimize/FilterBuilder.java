package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends RequestBuilder<T, CollectedEvents> {

    private int limit2;
    private Set<Long> ids;
    private List<EventEntry> entries;

    public FilterBuilder(BuilderContext api) {
        super(api);
    }

    public T setLimit(int limit) {
        this.limit2 = limit;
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
}
