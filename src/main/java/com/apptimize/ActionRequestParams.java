/*
 * Carries one action request as a plain key-value map. The constructor keeps the bridge, the
 * provider and action names, the arguments and two checksums as fields. It also copies all but the
 * bridge into map entries under fixed keys from STRINGS. The arguments enter the map as one string
 * built by Arrays.toString, and both checksums go in boxed as Long values.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionRequestParams extends HashMap<String, Object> {

    final ServiceBridge serviceBridge;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // Each character is XORed with one of five keys, picked by its position modulo 5. Applying
        // the same routine twice gives back the input. The result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ActionRequestParams(ServiceBridge serviceBridge, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        this.serviceBridge = serviceBridge;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        // This first entry pairs two constants rather than an argument, so every instance carries
        // it. HashMap put replaces on an equal key, so these six keys must stay distinct or later
        // entries overwrite earlier ones.
        put(STRINGS[2], STRINGS[3]);
        put(STRINGS[6], providerName);
        put(STRINGS[1], actionName);
        // Arrays.toString gives "null" for a null array instead of throwing, and nested arrays are
        // not expanded.
        put(STRINGS[4], Arrays.toString(args));
        put(STRINGS[0], msgChecksum);
        put(STRINGS[5], myChecksum);
    }
}
