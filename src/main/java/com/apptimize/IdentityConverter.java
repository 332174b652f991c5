/*
 * Passes values through unchanged in both directions and reports the one class given to the static
 * factory as both its JSON type and its value type, so values need no conversion step.
 */
package com.apptimize;

/**
 * Identity (no-op) converter.
 * Returns input unchanged.
 */
public class IdentityConverter<T> implements Converter<T, T> {

    public static boolean enabled = false;

    private Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override
    public T fromJson(T obj) {
        return obj;
    }

    @Override
    public T toJson(T obj) {
        return obj;
    }

    @Override
    public Class<T> getJsonType() {
        return type;
    }

    @Override
    public Class<T> getValueType() {
        return type;
    }
}
