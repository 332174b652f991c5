/*
 * register adds three ValueBindings to the registry through registerAndHook, each pairing a
 * property name from HOOK_NAMES with a type, a converter and a ProgressBar setter. Two are INTEGER
 * properties that use IntegerValueConverter and setters taking int. The third is a BOOLEAN
 * property that uses IdentityConverter for Boolean and a setter taking boolean. Every entry of
 * HOOK_NAMES is used: indexes 3, 2 and 0 name the properties, and 5, 4 and 1 name their setters.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarHooks {

    private static final String[] HOOK_NAMES = decode(new String[]{
            "",
            "",
            "",
            "",
            "", "",
    });

    // Each character is XOR-ed with a five-step repeating mask.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Decoding runs once, when the class loads, and keeps each input's order and length.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Each call registers all three bindings again on the given registry.
     */
    public static void register(ViewHandlerRegistry registry) {

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[3],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(ProgressBar.class, int.class, HOOK_NAMES[5])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.INTEGER,
                new IntegerValueConverter(),
                SetterLookup.find(ProgressBar.class, int.class, HOOK_NAMES[4])));

        // Booleans need no conversion, so the identity converter passes the value through as a
        // Boolean.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.BOOLEAN,
                IdentityConverter.of(Boolean.class),
                SetterLookup.find(ProgressBar.class, boolean.class, HOOK_NAMES[1])));
    }
}
