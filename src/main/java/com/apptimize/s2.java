package com.apptimize;

import org.json.JSONObject;

public class s2<E extends rt> implements qy<JSONObject, E>
{
    private qy<JSONObject, E> a;

    public static <E extends rt> s2 a(final qy<JSONObject, E> converter)
    {
        return new s2<E>(converter);
    }

    private s2(final qy<JSONObject, E> delegate)
    {
        this.a = delegate;
    }

    @Override
    public Class<JSONObject> a()
    {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> b()
    {
        return this.a.b();
    }

    @Override
    public JSONObject a(final E e)
    {
        final JSONObject serialize = this.a.a(e);
        e.a(serialize);
        return serialize;
    }

    @Override
    public E b(final JSONObject jsonObject)
    {
        final E deserialize = this.a.b(jsonObject);
        deserialize.a(wt.a(jsonObject));
        return deserialize;
    }
}
