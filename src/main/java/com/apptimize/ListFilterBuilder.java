package com.apptimize;

import java.util.List;

public abstract class ListFilterBuilder<T extends ListFilterBuilder<T>> extends RequestBuilder<T, SelectorListEvent> {

    private List<ViewSelector> items;

    public ListFilterBuilder(BuilderContext api) {
        super(api);
    }

    public T setItems(List<ViewSelector> items) {
        this.items = items;
        return self();
    }

    @Override
    public SelectorListEvent build() {
        return new SelectorListEvent(this);
    }
}
