/*
 * Concrete PropertiesBuilder returning itself from self for NamedBuilder-typed chaining.
 */
package com.apptimize;

class NamedBuilder extends PropertiesBuilder<NamedBuilder> {

    protected NamedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected NamedBuilder self() {
        return this;
    }
}
