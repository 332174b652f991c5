/*
 * Concrete TargetBuilder whose self returns this so chained calls keep TargetBuilderImpl typing.
 */
package com.apptimize;

class TargetBuilderImpl extends TargetBuilder<TargetBuilderImpl> {

    protected TargetBuilderImpl(BuilderContext context) {
        super(context);
    }

    @Override
    protected TargetBuilderImpl self() {
        return this;
    }
}
