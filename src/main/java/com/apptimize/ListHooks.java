/*
 * Registers two view property bindings. One is an integer property whose setter is looked up on
 * ListView. The other is an image property whose Drawable setter is looked up on AbsListView and
 * whose values go through a DrawableStateConverter built from the given resources and image
 * loader.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Registers the list view properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class ListHooks {

    /**
     * Even slots hold the property names and odd slots the setter names, paired as register uses
     * them.
     */
    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry, Resources resources, ImageLoader images) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(ListView.class, int.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.IMAGE,
                new DrawableStateConverter(new UiContext(resources, images)),
                SetterLookup.find(AbsListView.class, Drawable.class, HOOK_NAMES[3])));
    }
}
