/*
 * Passes display metrics, size and config straight to Bitmap.createBitmap, with the lint warning
 * for newer-API calls suppressed on that method.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapCreator {

    @SuppressLint("NewApi")
    public static Bitmap createBitmap(DisplayMetrics metrics, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(metrics, width, height, config);
    }
}
