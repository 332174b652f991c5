/*
 * Registers one boolean property: the JSON boolean passes through unchanged to a setter found on
 * CompoundButton by name from HOOK_NAMES.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * Registers the check box properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class CheckBoxHooks {

    private static final String[] HOOK_NAMES = {"", ""};

    static void register(ViewHandlerRegistry registry) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.BOOLEAN,
                IdentityConverter.of(Boolean.class),
                SetterLookup.find(CompoundButton.class, boolean.class, HOOK_NAMES[1])));
    }
}
