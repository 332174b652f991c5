/*
 * Registers two integer bindings for Spinner, each pairing a property name with an int setter and
 * an IntegerValueConverter. Index 0 names the first property and index 1 its setter; indexes 2 and
 * 3 do the same for the second.
 */
package com.apptimize;

import android.widget.Spinner;

/**
 * Registers the spinner properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class SpinnerHooks {

    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry) {
        // Each registration both records the binding and hooks its setter on Spinner.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(Spinner.class, int.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(Spinner.class, int.class, HOOK_NAMES[3])));
    }
}
