package com.apptimize;

public abstract class WindowBuilder<T extends WindowBuilder<T>> extends RequestBuilder<T, WindowEvent> {

    private long window;
    private EventEntry source;

    public WindowBuilder(BuilderContext api) {
        super(api);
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
}
