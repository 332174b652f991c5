package com.apptimize;

class IdBuilder extends CountBuilder<IdBuilder> {

    protected IdBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected IdBuilder self() {
        return this;
    }
}
