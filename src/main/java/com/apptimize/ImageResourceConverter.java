/*
 * Wraps another image converter so the JSON fields it does not produce survive a decode followed
 * by an encode.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageResourceConverter<E extends ImageResource> implements Converter<JSONObject, E>
{
    private Converter<JSONObject, E> delegate;

    /**
     * Returns the raw type, so callers lose the element type unless they cast.
     */
    public static <E extends ImageResource> ImageResourceConverter wrap(final Converter<JSONObject, E> converter)
    {
        return new ImageResourceConverter<E>(converter);
    }

    private ImageResourceConverter(final Converter<JSONObject, E> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Class<JSONObject> getJsonType()
    {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueType()
    {
        return this.delegate.getValueType();
    }

    @Override
    public JSONObject toJson(final E e) throws JSONException, ReflectiveThrowable
    {
        final JSONObject serialize = this.delegate.toJson(e);
        // Runs after the delegate, so fields the delegate wrote take precedence over the kept
        // extras.
        e.writeExtras(serialize);
        return serialize;
    }

    @Override
    public E fromJson(final JSONObject jsonObject) throws JSONException, ReflectiveThrowable
    {
        final E deserialize = this.delegate.fromJson(jsonObject);
        // Keeps every field of the input, including those the delegate read, as extras on the
        // decoded value.
        deserialize.setExtras(ImageResourceExtras.from(jsonObject));
        return deserialize;
    }
}
