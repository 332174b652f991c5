package com.apptimize;

class TargetBuilderImpl extends TargetBuilder<TargetBuilderImpl> {

    protected TargetBuilderImpl(BuilderContext api) {
        super(api);
    }

    @Override
    protected TargetBuilderImpl self() {
        return this;
    }
}
