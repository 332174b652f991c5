/*
 * Copies the fields of a JSON object and later adds them back to another object without
 * overwriting what it already has.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of an image resource's JSON that its own converter does not read; kept with the
 * decoded {@link ImageResource} so that encoding it again gives them back.
 */
public class ImageResourceExtras
{
    private final JSONObject fields;

    private ImageResourceExtras(final JSONObject fields)
    {
        this.fields = fields;
    }

    public static ImageResourceExtras from(final JSONObject json) throws JSONException
    {
        final JSONObject fields = new JSONObject();
        for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
            final String key = keys.next();
            // putOpt skips null values, so JSON null fields from the input are not kept.
            fields.putOpt(key, json.opt(key));
        }
        return new ImageResourceExtras(fields);
    }

    /** Writes the kept fields that the JSON does not have yet. */
    public void writeTo(final JSONObject json) throws JSONException
    {
        for (final Iterator<String> keys = fields.keys(); keys.hasNext();) {
            final String key = keys.next();
            // Existing keys win. For example, kept {"a":1,"b":2} written into {"a":5} gives
            // {"a":5,"b":2}.
            if (!json.has(key)) {
                json.put(key, fields.get(key));
            }
        }
    }
}
