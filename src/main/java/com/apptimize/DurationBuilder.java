/*
 * Concrete TimingBuilder whose self returns this, so chained setters keep the DurationBuilder
 * type.
 */
package com.apptimize;

class DurationBuilder extends TimingBuilder<DurationBuilder> {

    protected DurationBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DurationBuilder self() {
        return this;
    }
}
