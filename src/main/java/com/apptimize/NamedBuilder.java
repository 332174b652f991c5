package com.apptimize;

class NamedBuilder extends PropertiesBuilder<NamedBuilder> {

    protected NamedBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected NamedBuilder self() {
        return this;
    }
}
