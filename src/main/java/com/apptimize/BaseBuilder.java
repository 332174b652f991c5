package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends EventBuilder<T, EmptyPayload> {

    public BaseBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    public EmptyPayload build() {
        return new EmptyPayload(this);
    }
}
