/*
 * Concrete FilterBuilder whose self returns this, keeping SetBuilder typing.
 */
package com.apptimize;

class SetBuilder extends FilterBuilder<SetBuilder> {

    protected SetBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SetBuilder self() {
        return this;
    }
}
