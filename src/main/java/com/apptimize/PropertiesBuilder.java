/*
 * Holds an event name and a property map set through chained setters, and passes the builder to
 * PropertiesEvent on build. Both values stay null until set. The map is stored as the caller's own
 * reference, and the static accessors return exactly what was stored.
 */
package com.apptimize;

import java.util.Map;

public abstract class PropertiesBuilder<T extends PropertiesBuilder<T>> extends EventBuilder<T, PropertiesEvent> {

    private String name;
    private Map<String, Object> properties;

    public PropertiesBuilder(BuilderContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    @Override
    public PropertiesEvent build() {
        return new PropertiesEvent(this);
    }

    static String name(PropertiesBuilder<?> builder) {
        return builder.name;
    }

    static Map<String, Object> properties(PropertiesBuilder<?> builder) {
        return builder.properties;
    }
}
