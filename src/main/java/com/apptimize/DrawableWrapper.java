/*
 * Makes an image resource value from a drawable the view already has, so resolving does nothing
 * and the stored drawable is returned whatever layout is passed.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * An image resource value holding a drawable the view already has.
 */
class DrawableWrapper extends ImageResource {

    static final String TYPE = "drawable";

    private final Drawable drawable;

    private DrawableWrapper(Drawable drawable) {
        super(null);
        this.drawable = drawable;
    }

    /** The image resource value of the drawable: the empty resource when there is none. */
    static Object wrap(Drawable drawable) {
        // A null drawable maps to an EmptyImageResource rather than to a wrapper around null.
        return drawable == null ? new EmptyImageResource() : new DrawableWrapper(drawable);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void resolve(UiContext context) {
    }

    @Override
    public Drawable getDrawable(ImageResource layout) {
        return drawable;
    }
}
