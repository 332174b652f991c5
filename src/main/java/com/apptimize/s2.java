package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class s2<E extends ImageResource> implements Converter<JSONObject, E>
{
    private Converter<JSONObject, E> a;

    public static <E extends ImageResource> s2 a(final Converter<JSONObject, E> converter)
    {
        return new s2<E>(converter);
    }

    private s2(final Converter<JSONObject, E> delegate)
    {
        this.a = delegate;
    }

    @Override
    public Class<JSONObject> getJsonType()
    {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueType()
    {
        return this.a.getValueType();
    }

    @Override
    public JSONObject toJson(final E e) throws JSONException, ReflectiveThrowable
    {
        final JSONObject serialize = this.a.toJson(e);
        e.a(serialize);
        return serialize;
    }

    @Override
    public E fromJson(final JSONObject jsonObject) throws JSONException, ReflectiveThrowable
    {
        final E deserialize = this.a.fromJson(jsonObject);
        deserialize.a(wt.a(jsonObject));
        return deserialize;
    }
}
