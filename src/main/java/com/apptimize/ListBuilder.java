package com.apptimize;

class ListBuilder extends ListFilterBuilder<ListBuilder> {

    protected ListBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }
}
