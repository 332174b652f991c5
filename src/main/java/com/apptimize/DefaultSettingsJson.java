/*
 * Builds a JSONObject preloaded with four integer settings, 0, 1, 3 and 5, under keys taken from
 * the decoded string table. If a put throws JSONException, a forced warning is logged and the
 * object keeps only the entries put before the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettingsJson extends JSONObject {
  private static final String[] strings;

  static {
    String[] encoded = {"", "", "", "", ""};
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }
  }

  // Removes the repeating five-value XOR mask from an encoded string
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 98;
          break;
        case 1:
          key = 41;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 103;
          break;
        default:
          key = 115;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning gives equal decoded strings one shared canonical instance.
    return new String(chars).intern();
  }

  DefaultSettingsJson() {
    try {
      put(strings[4], 0);
      put(strings[3], 1);
      put(strings[1], 3);
      put(strings[2], 5);
    } catch (JSONException err) {
      AppLog.warningForced(LogTags.TAG, strings[0], err);
    }
  }
}
