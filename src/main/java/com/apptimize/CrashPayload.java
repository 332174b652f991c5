/*
 * Builds a HashMap that holds the given code and stack trace under two fixed keys from KEYS. It
 * also keeps both values, along with the ErrorReporter, in final fields. The keys are decoded
 * once, when the class loads, and every instance uses the same two keys.
 */
package com.apptimize;

import java.util.HashMap;

class CrashPayload extends HashMap<String, Object> {

    final ErrorReporter outer;
    final String code;
    final String stackTrace;

    private static final String[] KEYS = decode(new String[]{
            "",
            "",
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
                        mask = 40;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Every decoded string keeps the length and position of its input, and interning lets
            // all payloads share the same key instances.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    CrashPayload(ErrorReporter outer, String code, String stackTrace) {
        super();
        this.outer = outer;
        this.code = code;
        // Both entries are put only after the final fields are assigned. HashMap accepts null
        // values, so a null code or stack trace is stored as a null entry rather than rejected.
        this.stackTrace = stackTrace;        put(KEYS[0], code);
        put(KEYS[1], stackTrace);
    }

}
