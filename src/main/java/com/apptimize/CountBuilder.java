/*
 * Holds a count set through the chained setCount and passes the builder to CountedEvent on build.
 * The static pendingCount accessor lets package code read the value, which is 0 if it was never
 * set.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends EventBuilder<T, CountedEvent> {

    private int pendingCount;

    public CountBuilder(BuilderContext context) {
        super(context);
    }

    public T setCount(int count) {
        this.pendingCount = count;
        return self();
    }

    @Override
    public CountedEvent build() {
        return new CountedEvent(this);
    }

    static int pendingCount(CountBuilder<?> builder) {
        return builder.pendingCount;
    }
}
