package com.apptimize;

class TimedBuilder extends WindowBuilder<TimedBuilder> {

    protected TimedBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected TimedBuilder d() {
        return this;
    }
}
