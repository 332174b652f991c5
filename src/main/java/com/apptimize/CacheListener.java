/*
 * Forwards each bitmap the fetcher loads, with its URI and generation, to the owning ImageLoader's
 * onBitmapLoaded.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands the images loaded by the BitmapFetcher to the ImageLoader.
class CacheListener {
    final ImageLoader owner;

    CacheListener(ImageLoader owner, Object access) {
        this.owner = owner;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        owner.onBitmapLoaded(uri, bitmap, generation);
    }
}
