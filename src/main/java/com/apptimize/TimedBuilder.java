package com.apptimize;

class TimedBuilder extends WindowBuilder<TimedBuilder> {

    protected TimedBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected TimedBuilder self() {
        return this;
    }
}
