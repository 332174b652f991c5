package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image resource value of a view property.
 */
public abstract class ImageResource
{
    private ImageResourceExtras b;

    protected ImageResource(final ImageResourceExtras extra)
    {
        this.b = extra;
    }

    /** The type name of this resource. */
    public abstract String a();

    /** Resolves the resource against the given UI context. */
    public abstract void a(final UiContext context);

    /** The drawable of this resource. */
    public abstract Drawable a(final ImageResource layout);

    /** Writes the extra fields this resource came with. */
    public void a(final JSONObject json) throws JSONException
    {
        if (this.b != null) {
            this.b.b(json);
        }
    }

    public void a(final ImageResourceExtras extra)
    {
        this.b = extra;
    }
}
