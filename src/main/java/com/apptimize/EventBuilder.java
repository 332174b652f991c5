/*
 * Collects the shared fields of an Event through chained setters; a subclass's build() creates the
 * Event itself. Each setter returns self(), which keeps the concrete builder type T, so subclass
 * setters can follow in the same chain. Fields keep Java defaults (null name and params, zero for
 * the numbers) until they are set. The Event constructor reads them back through the static
 * accessors at the end.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * T must be the subclass itself, as in X extends EventBuilder<X, Y>, for self() and the chained
 * setters to return the right type.
 */
public abstract class EventBuilder<T extends EventBuilder<T, E>, E extends Event> implements Serializable
{
    private static final long serialVersionUID = 0L;
    private final BuilderContext context;
    private String name;
    private long limit;
    private long offset;
    private long count;
    private long timeout;
    private long start;
    private Map<String, Object> params;

    public EventBuilder(final BuilderContext context)
    {
        this.context = context;
    }

    /**
     * Implementations return this; returning another object would send the rest of a chain to a
     * different builder.
     */
    protected abstract T self();

    public BuilderContext getContext()
    {
        return this.context;
    }

    public T setEventName(final String name)
    {
        this.name = name;
        return this.self();
    }

    public T setEventLimit(final long limit)
    {
        this.limit = limit;
        return this.self();
    }

    public T setEventOffset(final long offset)
    {
        this.offset = offset;
        return this.self();
    }

    public T setEventCount(final long count)
    {
        this.count = count;
        return this.self();
    }

    public T setEventTimeout(final long timeout)
    {
        this.timeout = timeout;
        return this.self();
    }

    public long getEventCount()
    {
        return this.count;
    }

    public long getEventTimeout()
    {
        return this.timeout;
    }

    /**
     * Returns null at this level; only a subclass override can give a builder a kind.
     */
    public EventType getEventType()
    {
        return null;
    }

    public T setEventStart(final long start)
    {
        this.start = start;
        return this.self();
    }

    /**
     * The map is kept by reference, not copied, and the built Event shares that same map.
     */
    public T setEventParams(final Map<String, Object> params)
    {
        this.params = params;
        return this.self();
    }

    public Map<String, Object> getEventParams()
    {
        return this.params;
    }

    public abstract E build();

    /**
     * These static accessors take a raw builder, so Event's constructor can read the private
     * fields of a builder with any type arguments.
     */
    static BuilderContext context(final EventBuilder builder)
    {
        return builder.context;
    }

    static String eventName(final EventBuilder builder)
    {
        return builder.name;
    }

    static long limit(final EventBuilder builder)
    {
        return builder.limit;
    }

    static long offset(final EventBuilder builder)
    {
        return builder.offset;
    }

    static long count(final EventBuilder builder)
    {
        return builder.count;
    }

    static long timeout(final EventBuilder builder)
    {
        return builder.timeout;
    }

    static long start(final EventBuilder builder)
    {
        return builder.start;
    }

    static Map params(final EventBuilder builder)
    {
        return builder.params;
    }
}
