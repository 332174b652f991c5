/*
 * Concrete LabelBuilder whose self returns this to keep TagBuilder typing.
 */
package com.apptimize;

class TagBuilder extends LabelBuilder<TagBuilder> {

    protected TagBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected TagBuilder self() {
        return this;
    }
}
