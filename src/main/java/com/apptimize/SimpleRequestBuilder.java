package com.apptimize;

public class SimpleRequestBuilder extends BaseBuilder<SimpleRequestBuilder> {

    protected SimpleRequestBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    public SimpleRequestBuilder self() {
        return this;
    }
}
