package com.apptimize;

class FlagBuilder extends BaseBuilder<FlagBuilder> {

    protected FlagBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected FlagBuilder self() {
        return this;
    }
}
