package com.apptimize;

import java.util.Map;

public abstract class TargetBuilder<T extends TargetBuilder<T>> extends EventBuilder<T, EventRecord> {

    private String label;
    private EventType target;
    private Map<String, Object> extras;

    public TargetBuilder(BuilderContext api) {
        super(api);
    }

    public T setLabel(String label) {
        this.label = label;
        return d();
    }

    public T setTarget(EventType target) {
        this.target = target;
        return d();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return d();
    }

    @Override
    public EventRecord f() {
        return new EventRecord(this);
    }

    @Override
    public EventType e() {
        return target;
    }

    static String label(TargetBuilder<?> builder) {
        return builder.label;
    }

    static EventType target(TargetBuilder<?> builder) {
        return builder.target;
    }

    static Map<String, Object> extras(TargetBuilder<?> builder) {
        return builder.extras;
    }
}
