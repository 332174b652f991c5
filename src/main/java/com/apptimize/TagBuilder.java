package com.apptimize;

class TagBuilder extends LabelBuilder<TagBuilder> {

    protected TagBuilder(BuilderContext api) {
        super(api);
    }

    @Override
    protected TagBuilder self() {
        return this;
    }
}
