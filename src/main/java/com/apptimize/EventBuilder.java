package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class EventBuilder<T extends EventBuilder<T, E>, E extends Event> implements Serializable
{
    private static final long serialVersionUID = 0L;
    private final BuilderContext a;
    private String e;
    private long c;
    private long g;
    private long f;
    private long h;
    private long b;
    private Map<String, Object> d;

    public EventBuilder(final BuilderContext store)
    {
        this.a = store;
    }

    protected abstract T d();

    public BuilderContext a()
    {
        return this.a;
    }

    public T a(final String key)
    {
        this.e = key;
        return this.d();
    }

    public T c(final long limit)
    {
        this.c = limit;
        return this.d();
    }

    public T b(final long offset)
    {
        this.g = offset;
        return this.d();
    }

    public T a(final long count)
    {
        this.f = count;
        return this.d();
    }

    public T e(final long timeout)
    {
        this.h = timeout;
        return this.d();
    }

    public long c()
    {
        return this.f;
    }

    public long g()
    {
        return this.h;
    }

    public EventType e()
    {
        return null;
    }

    public T d(final long start)
    {
        this.b = start;
        return this.d();
    }

    public T a(final Map<String, Object> params)
    {
        this.d = params;
        return this.d();
    }

    public Map<String, Object> b()
    {
        return this.d;
    }

    public abstract E f();

    static BuilderContext _access$000(final EventBuilder builder)
    {
        return builder.a;
    }

    static String _access$100(final EventBuilder builder)
    {
        return builder.e;
    }

    static long _access$200(final EventBuilder builder)
    {
        return builder.c;
    }

    static long _access$300(final EventBuilder builder)
    {
        return builder.g;
    }

    static long _access$400(final EventBuilder builder)
    {
        return builder.f;
    }

    static long _access$500(final EventBuilder builder)
    {
        return builder.h;
    }

    static long _access$600(final EventBuilder builder)
    {
        return builder.b;
    }

    static Map _access$700(final EventBuilder builder)
    {
        return builder.d;
    }
}
