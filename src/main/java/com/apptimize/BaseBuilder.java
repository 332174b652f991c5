/*
 * Builder whose build result is an EmptyPayload made from the builder itself, with no fields of
 * its own.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends EventBuilder<T, EmptyPayload> {

    public BaseBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public EmptyPayload build() {
        return new EmptyPayload(this);
    }
}
