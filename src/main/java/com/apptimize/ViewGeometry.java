/*
 * Static helpers that locate views: the window's root view, the shift between a view's
 * parent-relative position and its window position, and the visible rectangle as a JSON object.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

// Positions of views in their window.
class ViewGeometry {
    static final String LEFT = "left";
    static final String TOP = "top";
    static final String RIGHT = "right";
    static final String BOTTOM = "bottom";

    // The root view of an Activity's window, or null if it has no window.
    static View getContentView(Activity activity) {
        Window window = activity.getWindow();
        return window == null ? null : window.getDecorView();
    }

    // What to add to a view's left and top to get its position in the window.
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a view with left 10 and top 20 whose window location is (110, 220) gives the
        // offset (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    // The visible part of a view in window coordinates, or JSONObject.NULL
    // if none of it is visible.
    static Object getBounds(View view) throws JSONException {
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) {
            // JSONObject.NULL rather than null, so a caller that puts this result keeps the key
            // instead of dropping it.
            return JSONObject.NULL;
        }
        JSONObject bounds = new JSONObject();
        bounds.put(LEFT, rect.left);
        bounds.put(TOP, rect.top);
        bounds.put(RIGHT, rect.right);
        bounds.put(BOTTOM, rect.bottom);
        return bounds;
    }
}
