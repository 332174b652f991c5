/*
 * Immutable record of an experiment's name, variant and audience, built directly or read from
 * JSON. The constructor assigns the fields and then throws NullPointerException if any argument is
 * null, so no instance with a null field is ever returned. fromJson reads the name, then the
 * audience, then the variant, each under a key from STRINGS; a missing key makes JSONObject throw
 * JSONException before the constructor runs.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentEntry {
    public final String name;
    public final BaseEvent variant;
    public final Audience audience;

    public ExperimentEntry(String experimentName,
                             BaseEvent variant,
                             Audience audiences) {
        this.name = experimentName;
        this.variant = variant;
        this.audience = audiences;
        if (experimentName == null || variant == null || audiences == null)
            throw new NullPointerException();
    }

    public static ExperimentEntry fromJson(JSONObject obj) throws JSONException {
        String name = obj.getString(STRINGS[2]);
        Audience audience = Audience.fromJson(obj
                .getJSONObject(STRINGS[1]));
        BaseEvent variant = BaseEvent.fromJson(obj.getJSONObject(STRINGS[0]), null);
        return new ExperimentEntry(name, variant, audience);
    }

    private static final int[] KEY = {0x78, 0x26, 0x22, 0x76, 0x4d};

    private static final String[] STRINGS;
    static {
        String[] encoded = new String[] {
                "",
                "",
                "",
        };

        { // decrypt
            // Runs once when the class loads. Each decoded value is interned, so equal strings
            // elsewhere share the same instance.
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // The key index wraps with i % KEY.length, which is 5, so character 5 reuses
                    // KEY[0].
                    chars[i] ^= KEY[i % KEY.length];
                }
                encoded[index] = new String(chars).intern();
            }
        }
        STRINGS = encoded;
    }
}
