package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends s0<T, CountedEvent> {

    private int count2;

    public CountBuilder(BuilderContext api) {
        super(api);
    }

    public T setCount(int count) {
        this.count2 = count;
        return d();
    }

    @Override
    public CountedEvent f() {
        return new CountedEvent(this);
    }

    static int _access$2300(CountBuilder<?> builder) {
        return builder.count2;
    }
}
