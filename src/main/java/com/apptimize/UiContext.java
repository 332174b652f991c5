/*
 * Keeps the app's Resources and the ImageLoader together, fixed at construction, so code that
 * resolves image resources gets both from one object.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * What image resources are resolved against: the app's resources and the image loader.
 */
class UiContext {

    private final Resources resources;
    private final ImageLoader images;

    UiContext(Resources resources, ImageLoader images) {
        this.resources = resources;
        this.images = images;
    }

    Resources getResources() {
        return resources;
    }

    ImageLoader getImages() {
        return images;
    }
}
