/*
 * Decides by class name whether a view is one of the pager types that get their own node type.
 */
package com.apptimize;

import android.view.View;

/**
 * Knows the view groups that get their own node type.
 */
class ViewGroupHelper {

    private static final String[] SUPPORTED = {
            "androidx.viewpager.widget.ViewPager",
            "android.support.v4.view.ViewPager",
    };

    final ConfigProvider config;

    ViewGroupHelper(ConfigProvider config) {
        this.config = config;
    }

    /**
     * Returns true at the first listed class the view is an instance of, so AndroidX and
     * support-library pagers both match.
     */
    static boolean isSupported(View view) {
        for (String name : SUPPORTED) {
            if (ReflectUtils.isInstanceOf(view, name)) {
                return true;
            }
        }
        return false;
    }
}
