/*
 * Integer-valued variable. It writes and reads its value through VariableValue's JSON form, and
 * its JSON keys and type name come from STRINGS, which are decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegerVariableValue extends VariableValue
{
    private final Integer               value;
    /**
     * Filled only by the static block; fromJson, writeJson and typeName index into it.
     */
    static final String[] STRINGS;

    public IntegerVariableValue(final String key, final Integer value, final boolean isDefault, final ValueMetaType type, final MeteringInfo meters)
    {
        super(key, isDefault, type, meters);
        this.value = value;
    }

    @Override
    public String typeName()
    {
        return IntegerVariableValue.STRINGS[6];
    }

    @Override
    protected void writeJson(final JSONObject jsonObject) throws JSONException
    {
        // Writes the base fields first, then the value fields.
        super.writeJson(jsonObject);
        if (this.value != null)
        {
            // A non-null value goes under STRINGS[1]. When Flags.b is zero, writing stops here.
            jsonObject.put(IntegerVariableValue.STRINGS[1], this.value);
            if (Flags.b == 0) {
                return;
            }
        }
        // Reached when the value is null or when Flags.b is nonzero.
        jsonObject.put(IntegerVariableValue.STRINGS[0], JSONObject.NULL);
    }

    static IntegerVariableValue fromJson(final JSONObject jsonObject, final ValueMetaType type, final MeteringInfo meters) throws JSONException
    {
        Integer value;
        // The value is read only when STRINGS[2] is present and not JSON null; otherwise it stays
        // null.
        if (!jsonObject.isNull(IntegerVariableValue.STRINGS[2])) {
            // getInt throws JSONException when the field is missing or not a number.
            value = jsonObject.getInt(IntegerVariableValue.STRINGS[4]);
        }
        else {
            value = null;
        }
        // getString throws when the key field is missing; optBoolean gives false for a missing
        // default flag.
        final String key = jsonObject.getString(IntegerVariableValue.STRINGS[5]);
        final boolean isDefault = jsonObject.optBoolean(IntegerVariableValue.STRINGS[3]);
        return new IntegerVariableValue(key, value, isDefault, type, meters);
    }

    @Override
    public Integer rawValue()
    {
        return this.value;
    }

    static {
        // Decodes the encoded JSON keys and type name
        final String[] encoded = { "", "", "", "", "", "", "" };
        final String[] strings = new String[encoded.length];
        // Each encoded string is decoded in place, one character at a time.
        for (int n = 0; n < encoded.length; n++)
        {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            // The do-while runs only when the string is non-empty, so an empty string stays empty.
            if (chars.length > 0) do
            {
                final int key;
                // The key is picked by position modulo 5, so five key values repeat along the
                // string.
                switch (index % 5)
                {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 112;
                        break;
                }
                // XOR with the same key reverses itself, so applying it again gives back the
                // encoded character.
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            while (index < chars.length);
            // intern returns one shared instance for equal strings.
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }
}
