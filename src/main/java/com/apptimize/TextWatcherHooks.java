/*
 * Registers two view properties with their hooks on TextView: a string property set through a
 * CharSequence setter and an integer property set through an int setter. Each is paired with a
 * converter for its value type. HOOK_NAMES holds the property name and the setter name in pairs.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the text field properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class TextWatcherHooks {

    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.STRING,
                IdentityConverter.of(String.class),
                SetterLookup.find(TextView.class, CharSequence.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(TextView.class, int.class, HOOK_NAMES[3])));
    }
}
