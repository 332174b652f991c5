/*
 * Concrete CountBuilder returning itself from self for typed chaining.
 */
package com.apptimize;

class IdBuilder extends CountBuilder<IdBuilder> {

    protected IdBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected IdBuilder self() {
        return this;
    }
}
