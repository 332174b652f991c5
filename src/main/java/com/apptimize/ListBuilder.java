/*
 * Concrete ListFilterBuilder whose self returns this to keep ListBuilder typing.
 */
package com.apptimize;

class ListBuilder extends ListFilterBuilder<ListBuilder> {

    protected ListBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }
}
