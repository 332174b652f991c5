/*
 * Holds a start time and an end time as longs and passes the builder to TimingEvent on build. Both
 * values default to 0 and are stored exactly as given, without being compared to each other. The
 * static accessors read them back.
 */
package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends EventBuilder<T, TimingEvent> {

    private long startTime;
    private long endTime;

    public TimingBuilder(BuilderContext context) {
        super(context);
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    @Override
    public TimingEvent build() {
        return new TimingEvent(this);
    }

    static long startTime(TimingBuilder<?> builder) {
        return builder.startTime;
    }

    static long endTime(TimingBuilder<?> builder) {
        return builder.endTime;
    }
}
