/*
 * Two-way conversion contract between a property's JSON form and its value type, with the classes
 * of both sides exposed.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts a property value between its JSON form {@code J} and the form {@code T} the view takes.
 */
interface Converter<J, T> {

    Class<J> getJsonType();

    Class<? extends T> getValueType();

    J toJson(T value) throws JSONException, ReflectiveThrowable;

    T fromJson(J json) throws JSONException, ReflectiveThrowable;
}
