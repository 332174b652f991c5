/*
 * Holds one image property value with the visual-change flags it came from; toJson hands the whole
 * holder to InfoJsonObject for its JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// An image property value together with the visual changes it belongs to.
class BitmapInfo {
    final List<DebugFlags> flags;
    final String key;
    final Object value;

    BitmapInfo(List<DebugFlags> flags, String key, Object value) {
        this.flags = flags;
        this.key = key;
        this.value = value;
    }

    JSONObject toJson() throws JSONException {
        return new InfoJsonObject(this);
    }
}
