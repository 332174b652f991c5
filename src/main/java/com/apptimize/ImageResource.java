/*
 * Base of image values. A subclass supplies the type, resolution and drawable, and this class
 * keeps any extra JSON fields so they can be written back.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image resource value of a view property.
 */
public abstract class ImageResource
{
    /**
     * Null when there are no extras; writeExtras then writes nothing.
     */
    private ImageResourceExtras extras;

    protected ImageResource(final ImageResourceExtras extra)
    {
        this.extras = extra;
    }

    /** The type name of this resource. */
    public abstract String getType();

    /** Resolves the resource against the given UI context. */
    public abstract void resolve(final UiContext context);

    /** The drawable of this resource. */
    public abstract Drawable getDrawable(final ImageResource layout);

    /** Writes the extra fields this resource came with. */
    public void writeExtras(final JSONObject json) throws JSONException
    {
        if (this.extras != null) {
            // Adds only the fields that the JSON does not have yet.
            this.extras.writeTo(json);
        }
    }

    public void setExtras(final ImageResourceExtras extra)
    {
        // Replaces any earlier extras; null turns writing them off.
        this.extras = extra;
    }
}
