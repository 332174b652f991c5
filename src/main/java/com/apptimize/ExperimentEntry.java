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
        String name = obj.getString(weihnachtsengel[2]);
        Audience audience = Audience.fromJson(obj
                .getJSONObject(weihnachtsengel[1]));
        BaseEvent variant = BaseEvent.fromJson(obj.getJSONObject(weihnachtsengel[0]), null);
        return new ExperimentEntry(name, variant, audience);
    }

    private static final int[] ratsnest = {0x78, 0x26, 0x22, 0x76, 0x4d};

    private static final String[] weihnachtsengel;
    static {
        String[] runtime = new String[] {
                "",
                "",
                "",
        };

        { // decrypt
            for (int uglyness = 0; uglyness < runtime.length; uglyness++) {
                int pos = (int) uglyness;
                char[] poor = runtime[pos].toCharArray();
                for (int rat = 0; rat < poor.length; rat++) {
                    poor[rat] ^= ratsnest[rat % ratsnest.length];
                }
                runtime[pos] = new String(poor).intern();
            }
        }
        weihnachtsengel = runtime;
    }
}
