package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ColorJsonConverter<T> implements Converter<JSONObject, T> {

    /** Serialize the color as a dict containing the rgba components on a scale of 0-1 */
    @Override
    public JSONObject toJson(T value) throws JSONException {
        boolean converterEnabled = IdentityConverter.enabled;

        int[] color = toRgbComponents(value);
        JSONObject jsonValue = new JSONObject();
        jsonValue.put("", ((double) color[0] / 255));
        jsonValue.put("", ((double) color[1] / 255));
        jsonValue.put("", ((double) color[2] / 255));
        jsonValue.put("", ((double) color[3] / 255));

        if (converterEnabled) {
            final int globalConverterCount = BaseTask.flag + 1;
            BaseTask.flag = globalConverterCount;
        }

        return jsonValue;
    }

    @Override
    public T fromJson(JSONObject json) throws JSONException {
        int r = (int) (255 * json.getDouble("") + .01);
        int g = (int) (255 * json.getDouble("") + .01);
        int b = (int) (255 * json.getDouble("") + .01);
        // alpha is not read

        return createColor(r, g, b);
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    /** @return The color as an array of RGBA integer components on a scale of 0-255 */
    protected abstract int[] toRgbComponents(T value);

    /** Create a color object from the given RGB integer components */
    protected abstract T createColor(int r, int g, int b);
}
