/*
 * Holds a list of AttributeSet items and passes the builder to SelectorListEvent on build.
 * setItems stores the caller's list reference, and items() returns that same reference, or null if
 * nothing was set.
 */
package com.apptimize;

import java.util.List;

public abstract class ListFilterBuilder<T extends ListFilterBuilder<T>> extends EventBuilder<T, SelectorListEvent> {

    private List<AttributeSet> items;

    public ListFilterBuilder(BuilderContext context) {
        super(context);
    }

    public T setItems(List<AttributeSet> items) {
        this.items = items;
        return self();
    }

    @Override
    public SelectorListEvent build() {
        return new SelectorListEvent(this);
    }

    static List<AttributeSet> items(ListFilterBuilder<?> builder) {
        return builder.items;
    }
}
