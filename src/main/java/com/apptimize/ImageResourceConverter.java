package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageResourceConverter<E extends ImageResource> implements Converter<JSONObject, E>
{
    private Converter<JSONObject, E> a;

    public static <E extends ImageResource> ImageResourceConverter a(final Converter<JSONObject, E> converter)
    {
        return new ImageResourceConverter<E>(converter);
    }

    private ImageResourceConverter(final Converter<JSONObject, E> delegate)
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
        deserialize.a(ImageResourceExtras.a(jsonObject));
        return deserialize;
    }
}
