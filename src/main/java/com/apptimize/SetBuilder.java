package com.apptimize;

class SetBuilder extends FilterBuilder<SetBuilder> {

    protected SetBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected SetBuilder self() {
        return this;
    }
}
