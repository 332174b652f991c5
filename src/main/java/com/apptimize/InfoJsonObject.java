/*
 * Builds a JSON object once from a BitmapInfo. The constructor writes the info's flags, converted
 * by DebugFlags.toJson, plus its key and value under three stored names. It also keeps a reference
 * to the source info.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class InfoJsonObject extends JSONObject {

    /**
     * Lets the source info be reached from its JSON form; the JSON fields are written only in the
     * constructor.
     */
    final BitmapInfo owner;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", ""};
        String[] strings = new String[encoded.length];
        int[] key = {39, 97, 123, 55, 110};
        for (int n = 0; n < encoded.length; n++) {
            // Each character is XOR-masked with a five-value rolling key.
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    InfoJsonObject(BitmapInfo bitmapInfo) throws JSONException {
        owner = bitmapInfo;
        put(STRINGS[0], DebugFlags.toJson(bitmapInfo.flags));
        put(STRINGS[1], bitmapInfo.key);
        put(STRINGS[2], bitmapInfo.value);
    }

}
