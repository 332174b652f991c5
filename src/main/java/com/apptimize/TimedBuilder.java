/*
 * Concrete WindowBuilder returning itself from self for TimedBuilder-typed chaining.
 */
package com.apptimize;

class TimedBuilder extends WindowBuilder<TimedBuilder> {

    protected TimedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected TimedBuilder self() {
        return this;
    }
}
