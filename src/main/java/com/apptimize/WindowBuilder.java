/*
 * Holds a window length and a source EventEntry, and passes the builder to WindowEvent on build.
 * The window defaults to 0 and the source to null. The source is stored as the caller's reference,
 * and the static accessors return the stored values.
 */
package com.apptimize;

public abstract class WindowBuilder<T extends WindowBuilder<T>> extends EventBuilder<T, WindowEvent> {

    private long window;
    private EventEntry source;

    public WindowBuilder(BuilderContext context) {
        super(context);
    }

    public T setWindow(long window) {
        this.window = window;
        return self();
    }

    public T setSource(EventEntry source) {
        this.source = source;
        return self();
    }

    @Override
    public WindowEvent build() {
        return new WindowEvent(this);
    }

    static long window(WindowBuilder<?> builder) {
        return builder.window;
    }

    static EventEntry source(WindowBuilder<?> builder) {
        return builder.source;
    }
}
