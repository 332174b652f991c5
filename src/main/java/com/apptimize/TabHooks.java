/*
 * Registers two view properties with their hooks: an integer property set through a TabHost setter
 * and a boolean property set through a TabWidget setter. Each is paired with a converter for its
 * value type. HOOK_NAMES holds the property name and the setter name in pairs.
 */
package com.apptimize;

import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Registers the tab properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class TabHooks {

    private static final String[] HOOK_NAMES = {"", "", "", ""};

    static void register(ViewHandlerRegistry registry) {
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(TabHost.class, int.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.BOOLEAN,
                IdentityConverter.of(Boolean.class),
                SetterLookup.find(TabWidget.class, boolean.class, HOOK_NAMES[3])));
    }
}
