/*
 * Holds one label set through the chained setLabel, and on build passes the builder to
 * TaggedValue. The label stays null unless it is set, and label() exposes it.
 */
package com.apptimize;

public abstract class LabelBuilder<T extends LabelBuilder<T>> extends EventBuilder<T, TaggedValue> {

    private String label;

    public LabelBuilder(BuilderContext context) {
        super(context);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    @Override
    public TaggedValue build() {
        return new TaggedValue(this);
    }

    static String label(LabelBuilder<?> builder) {
        return builder.label;
    }
}
