/*
 * Holds a label, an EventType target and an extras map, and passes the builder to EventRecord on
 * build. It overrides getEventType to report whatever was given to setTarget, so the event type
 * stays null until setTarget is called. The static accessors expose the stored values, and the
 * extras map is kept as the caller's reference.
 */
package com.apptimize;

import java.util.Map;

public abstract class TargetBuilder<T extends TargetBuilder<T>> extends EventBuilder<T, EventRecord> {

    private String label;
    private EventType target;
    private Map<String, Object> extras;

    public TargetBuilder(BuilderContext context) {
        super(context);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setTarget(EventType target) {
        this.target = target;
        return self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this);
    }

    @Override
    public EventType getEventType() {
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
