package com.apptimize;

class DurationBuilder extends TimingBuilder<DurationBuilder> {

    protected DurationBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected DurationBuilder self() {
        return this;
    }
}
