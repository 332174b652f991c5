package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends RequestBuilder<T, CountedEvent> {

    private int count2;

    public CountBuilder(BuilderContext api) {
        super(api);
    }

    public T setCount(int count) {
        this.count2 = count;
        return self();
    }

    @Override
    public CountedEvent build() {
        return new CountedEvent(this);
    }
}
