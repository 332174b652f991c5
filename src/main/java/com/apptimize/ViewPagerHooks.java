/*
 * Registers an integer and an image view pager property with the handler registry, each tied to a
 * setter found on the pager class; nothing is registered when that class cannot be loaded.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Registers the view pager properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class ViewPagerHooks {

    private static final String[] HOOK_NAMES = {"", "", "", "", ""};

    static void register(ViewHandlerRegistry registry, ImageLoader images) {
        Class<?> pagerClass;
        try {
            pagerClass = Class.forName(HOOK_NAMES[0]);
        } catch (ClassNotFoundException e) {
            // the app does not use the view pager
            return;
        }
        // Indexes 1 and 2 of HOOK_NAMES name the integer property and its int setter; indexes 3
        // and 4 name the image property and its Drawable setter.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[1],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(pagerClass, int.class, HOOK_NAMES[2])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[3],
                PropertyType.IMAGE,
                new DrawableStateConverter(new UiContext(null, images)),
                SetterLookup.find(pagerClass, Drawable.class, HOOK_NAMES[4])));
    }
}
