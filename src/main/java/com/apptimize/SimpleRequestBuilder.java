/*
 * Public concrete BaseBuilder; unlike its siblings its self override is public.
 */
package com.apptimize;

public class SimpleRequestBuilder extends BaseBuilder<SimpleRequestBuilder> {

    protected SimpleRequestBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public SimpleRequestBuilder self() {
        return this;
    }
}
