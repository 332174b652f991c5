/*
 * Registers and hooks two rating bar bindings. The integer one is converted by
 * IntegerValueConverter and goes to an int setter. The float one passes through unchanged to a
 * float setter.
 */
package com.apptimize;

import android.widget.RatingBar;

/**
 * Registers the rating bar properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class RatingBarHooks {

    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(RatingBar.class, int.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.FLOAT,
                IdentityConverter.of(Float.class),
                SetterLookup.find(RatingBar.class, float.class, HOOK_NAMES[3])));
    }
}
