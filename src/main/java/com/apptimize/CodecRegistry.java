/*
 * Converts image resources to and from JSON. The shared instance has no UI context, while create
 * binds one for decode to resolve against.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes image resource values to JSON ({@code type} plus the fields they carry) and decodes them,
 * resolved against a UI context.
 */
class CodecRegistry {

    static final String TYPE = "type";

    static CodecRegistry shared = new CodecRegistry(null);

    private final UiContext context;

    private CodecRegistry(UiContext context) {
        this.context = context;
    }

    static CodecRegistry create(UiContext context) {
        return new CodecRegistry(context);
    }

    JSONObject encode(Object value) throws JSONException {
        // Any value that isn't an ImageResource throws ClassCastException here.
        ImageResource resource = (ImageResource) value;
        JSONObject json = new JSONObject();
        json.put(TYPE, resource.getType());
        // The type is written first, then the resource's own fields.
        resource.writeExtras(json);
        return json;
    }

    /** The image resource of the JSON; the types the tree has no decoder for give the empty resource. */
    ImageResource decode(JSONObject json) throws JSONException {
        ImageResource resource = new EmptyImageResource();
        resource.setExtras(ImageResourceExtras.from(json));
        // Resolved against this registry's context, which is null for the shared instance.
        resource.resolve(context);
        return resource;
    }
}
