/*
 * Registers two string properties of Toolbar. Each is bound to a setter that takes a CharSequence,
 * and its values pass through an identity converter for String.
 */
package com.apptimize;

import android.widget.Toolbar;

/**
 * Registers the toolbar menu properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class MenuHooks {

    /**
     * Slots pair up as register uses them: property name first, setter name second.
     */
    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.STRING,
                IdentityConverter.of(String.class),
                SetterLookup.find(Toolbar.class, CharSequence.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.STRING,
                IdentityConverter.of(String.class),
                SetterLookup.find(Toolbar.class, CharSequence.class, HOOK_NAMES[3])));
    }
}
