/*
 * Binds one named view property to a Converter and a Target, so it can be read and written by
 * reflection on any view instance. read finds the getter from the setter's name, wraps the raw
 * value in the helper form the converter expects, and converts it to JSON. write goes the other
 * way: it coerces numbers, converts from JSON, unwraps helpers, and calls the hooked setter or
 * else the setter that Target looks up. Reflective failures in either direction surface as
 * ReflectiveThrowable, with the method or property name in the message.
 */
package com.apptimize;

import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named property of a view class: read through the getter that goes with its setter, written
 * through the setter, and converted to and from its JSON form.
 *
 * @param <S> the JSON form of the value
 * @param <T> the form the view takes
 * @param <V> the view class
 */
class ValueBinding<S, T, V> {

    /**
     * Keys of the object that toJson builds.
     */
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String VALUE = "value";

    private final String name;
    private final PropertyType type;
    private final Converter<S, T> converter;
    private final Target<V> target;
    /**
     * Setter recorded by setMethod; while it is null, write looks the setter up through the target
     * on every call.
     */
    private Method method;

    private ValueBinding(String name, PropertyType type, Converter<S, T> converter, Target<V> target) {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.target = target;
    }

    static <S, T, V> ValueBinding<S, T, V> create(String name, PropertyType type,
            Converter<S, T> converter, Target<V> target) {
        return new ValueBinding<S, T, V>(name, type, converter, target);
    }

    String getName() {
        return name;
    }

    Target<V> getTarget() {
        return target;
    }

    Converter<S, T> getValueType() {
        return converter;
    }

    /** The setter found for this property (the hooked one). */
    void setMethod(Method method) {
        this.method = method;
    }

    /** Name, type and current value of the property on the view; null when the view has no value. */
    JSONObject toJson(Object view) throws JSONException, ReflectiveThrowable {
        Object value = read(view);
        // A null reading means there is no value to report, so the caller gets null rather than an
        // object without a value key.
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        json.put(TYPE, type.name());
        json.put(VALUE, value);
        return json;
    }

    /** The property's current value on the view, in JSON form. */
    @SuppressWarnings("unchecked")
    Object read(Object view) throws JSONException, ReflectiveThrowable {
        Method getter;
        try {
            // A missing getter is raised as QuietReflectiveThrowable, not as the
            // ReflectiveThrowable that the other failures raise.
            getter = target.findGetter();
        } catch (NoSuchMethodException e) {
            throw new QuietReflectiveThrowable(e.toString());
        }
        Object raw = invoke(getter, view);
        if (raw == null) {
            return null;
        }
        // The converter's value type picks the wrapper. IntegerHolder pairs the int with the view,
        // String values go through toString, and DrawableState needs a StateListDrawable paired
        // with the view and an empty list; any other drawable is rejected.
        if (converter.getValueType() == IntegerHolder.class) {
            raw = new IntegerHolder(view, (Integer) raw);
        } else if (converter.getValueType() == String.class) {
            raw = raw.toString();
        } else if (converter.getValueType() == DrawableState.class) {
            if (!(raw instanceof StateListDrawable)) {
                throw new QuietReflectiveThrowable(name + ": " + raw + " is not a state list");
            }
            raw = new DrawableState(view, (StateListDrawable) raw, new ArrayList<int[]>());
        }
        return converter.toJson((T) raw);
    }

    /** Sets the property on the view to the given JSON value. */
    void write(Object view, Object value) throws ReflectiveThrowable {
        Class<S> jsonType = converter.getJsonType();
        // Parsed JSON may carry a different Number class than the converter takes, for example
        // Integer 3 for a Double property; toNumber turns that into 3.0 so the instance check
        // below passes.
        if (value instanceof Number && Number.class.isAssignableFrom(jsonType)) {
            value = toNumber((Number) value, jsonType);
        }
        // Anything still not of the JSON type, such as a String for a numeric property, is refused
        // before conversion.
        if (!jsonType.isInstance(value)) {
            throw new ReflectiveThrowable(name + ": " + value + " is not a " + jsonType.getName());
        }
        Object converted;
        try {
            converted = converter.fromJson(jsonType.cast(value));
        } catch (JSONException e) {
            throw new ReflectiveThrowable(name + ": " + e.getMessage());
        }
        // Helper wrappers are unwrapped so the setter receives the plain int or Drawable.
        if (converted instanceof IntegerHolder) {
            converted = ((IntegerHolder) converted).getValue();
        } else if (converted instanceof DrawableState) {
            converted = ((DrawableState) converted).getDrawable();
        }
        Method setter = method;
        if (setter == null) {
            try {
                setter = target.findMethod();
            } catch (NoSuchMethodException e) {
                throw new ReflectiveThrowable(e.toString());
            }
        }
        invoke(setter, view, converted);
    }

    /**
     * Only the four boxed types are converted; any other class, including Number itself, gets the
     * value back unchanged.
     */
    private static Object toNumber(Number value, Class<?> jsonType) {
        if (jsonType == Integer.class) {
            return value.intValue();
        }
        if (jsonType == Long.class) {
            return value.longValue();
        }
        if (jsonType == Float.class) {
            return value.floatValue();
        }
        if (jsonType == Double.class) {
            return value.doubleValue();
        }
        return value;
    }

    /**
     * Wraps the three reflective failures; when the called method itself throws, the message
     * carries that cause rather than the wrapper.
     */
    private static Object invoke(Method m, Object view, Object... args) throws ReflectiveThrowable {
        try {
            return m.invoke(view, args);
        } catch (IllegalAccessException e) {
            throw new ReflectiveThrowable(m + ": " + e);
        } catch (IllegalArgumentException e) {
            throw new ReflectiveThrowable(m + ": " + e);
        } catch (InvocationTargetException e) {
            throw new ReflectiveThrowable(m + ": " + e.getCause());
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The view class and setter a property is set through; the getter is the setter's name with
     * {@code get} or {@code is} in place of {@code set}.
     */
    static class Target<V> {

        private final Class<V> targetClass;
        private final Class<?> valueClass;
        private final String setterName;

        Target(Class<V> targetClass, Class<?> valueClass, String setterName) {
            this.targetClass = targetClass;
            this.valueClass = valueClass;
            this.setterName = setterName;
        }

        Class<V> getTargetClass() {
            return targetClass;
        }

        /**
         * Looks the setter up by name, with the single value class as its parameter type.
         */
        Method findMethod() throws NoSuchMethodException {
            return ReflectUtils.findMethod(targetClass, setterName, valueClass);
        }

        /**
         * Example: setEnabled yields getEnabled first, then isEnabled if there is no getEnabled; a
         * name that does not start with set has no getter at all.
         */
        Method findGetter() throws NoSuchMethodException {
            if (!setterName.startsWith("set")) {
                throw new NoSuchMethodException(targetClass.getName() + ": no getter for " + setterName);
            }
            String property = setterName.substring(3);
            try {
                return ReflectUtils.findMethod(targetClass, "get" + property);
            } catch (NoSuchMethodException e) {
                return ReflectUtils.findMethod(targetClass, "is" + property);
            }
        }
    }
}
