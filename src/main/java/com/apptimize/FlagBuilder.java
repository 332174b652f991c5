/*
 * Concrete BaseBuilder whose self returns this to keep the FlagBuilder type.
 */
package com.apptimize;

class FlagBuilder extends BaseBuilder<FlagBuilder> {

    protected FlagBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected FlagBuilder self() {
        return this;
    }
}
