/*
 * Converts a DrawableState to and from JSON. Each state becomes an object pairing an array of
 * integer state ids with the drawable encoded by a per-context CodecRegistry. Decoding rebuilds a
 * StateListDrawable from the entries, while entries carrying a flag are collected as bare state
 * arrays instead. Checked JSON errors are rethrown unchecked through sneakyThrow, and a
 * StateException while reading states becomes a ReflectiveThrowable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawableStateConverter implements Converter<JSONObject, DrawableState> {
    private final static String tag;
    public static JsonCodec<JSONArray> arrayCodec;

    private CodecRegistry codecs;

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        int[] key = { 47, 15, 106, 5, 25 };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        tag = DrawableStateConverter.class.getSimpleName();
        arrayCodec = new ArrayCodec(CodecRegistry.shared);
    }

    public DrawableStateConverter(UiContext context) {
        // The registry is built from the given context, so instances created with different
        // contexts encode drawables differently.
        codecs = CodecRegistry.create(context);
    }

    @Override
    public JSONObject toJson(DrawableState drawableState) throws ReflectiveThrowable {
        try {
            final JSONArray statesArray = new JSONArray();
            try {
                // States are read by index from 0 to the count minus one, and the output keeps
                // that order.
                int numStates = drawableState.getStateCount();
                for (int i = 0; i < numStates; i++) {
                    int[] stateSet = drawableState.getStateSet(i);
                    Drawable d = drawableState.getDrawable(i);
                    JSONArray stateArray = new JSONArray();
                    // A state set such as {a, b} becomes the JSON array [a, b]; an empty set gives
                    // [].
                    for (int state : stateSet) {
                        stateArray.put(state);
                    }
                    JSONObject state = new JSONObject();
                    state.put(strings[1], stateArray);
                    state.put(strings[0], codecs.encode(DrawableWrapper.wrap(d)));
                    statesArray.put(state);
                }
            }
            catch (StateException ex) {
                throw new ReflectiveThrowable(strings[2]);
            }
            JSONObject result = new JSONObject();
            result.put(strings[3], statesArray);
            return result;
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public DrawableState fromJson(JSONObject values) {
        try {
            final JSONArray stateArray = values.getJSONArray(strings[6]);
            StateListDrawable stateDrawable = new StateListDrawable();
            List<int[]> states = new ArrayList<int[]>();
            for (int i=0; i<stateArray.length(); i++) {
                JSONObject param = stateArray.getJSONObject(i);
                List<?> state = JsonMapper.toList(param.getJSONArray(strings[7]));
                int[] stateParam = new int[state.size()];
                for (int j=0; j<state.size(); j++) {
                    // The Number cast accepts whatever numeric type the parsed list holds; a
                    // non-numeric element throws ClassCastException.
                    stateParam[j] = ((Number) state.get(j)).intValue();
                }
                // A flagged entry is kept only as its state array, and no drawable is decoded for
                // it.
                if (param.has(strings[8]) && param.getBoolean(strings[5])) {
                    states.add(stateParam);
                } else {
                    stateDrawable.addState(stateParam, codecs.decode(param.getJSONObject(strings[4])).getDrawable(null));
                }
            }
            // The first DrawableState argument is null; the rebuilt drawable and flagged states
            // are passed.
            return new DrawableState(null, stateDrawable, states);
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<DrawableState> getValueType() {
        return DrawableState.class;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause,
        // while the actual checked exception propagates unchanged.
        throw (T) thrown;
    }
}
