package com.apptimize;

class FlagBuilder extends AbstractFlagBuilder<FlagBuilder> {

    protected FlagBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected FlagBuilder self() {
        return this;
    }
}
