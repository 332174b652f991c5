/*
 * Holds one variable's name, type, value, default flag, meta type and metering data, and maps it
 * to and from its JSON object in a flag list. parse picks the subclass from the kind and the type,
 * and writeJson writes the fields back with the kind that kind() returns, which subclasses
 * override. getType and getValue are final and go through typeName and rawValue, so a subclass
 * changes what both report by overriding those two.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable's value for this user.
 * JSON: {"kind": "variable", "name", "type", "value", "default": boolean, "meta": String, "metering": {...}}.
 */
public class VariableValue extends Flags {
    static final String KIND_VARIABLE = "variable";

    private final String key;
    private final String type;
    private final Object value;
    private final boolean isDefault;
    private final ValueMetaType metaType;
    private final MeteringInfo metering;

    /**
     * This public form leaves type and value null, so writeJson writes neither of them.
     */
    public VariableValue(String key, boolean isDefault, ValueMetaType metaType, MeteringInfo metering) {
        this(key, null, null, isDefault, metaType, metering);
    }

    VariableValue(String key, String type, Object value, boolean isDefault, ValueMetaType metaType, MeteringInfo metering) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.isDefault = isDefault;
        this.metaType = metaType;
        this.metering = metering;
    }

    static VariableValue parse(JSONObject json, String kind) throws JSONException {
        String name = json.getString("name");
        // An absent type or meta becomes null, and an absent default reads as false.
        String type = json.optString("type", null);
        boolean isDefault = json.optBoolean("default");
        ValueMetaType metaType = ValueMetaType.fromJson(json.optString("meta", null));
        MeteringInfo metering = MeteringInfo.fromJson(json.optJSONObject("metering"));
        // Code blocks are recognized by kind and must carry the method name key, otherwise
        // getString throws JSONException.
        if (ErrorEvent.KIND_CODE_BLOCK.equals(kind)) {
            return new ErrorEvent(name, json.getString(ErrorEvent.METHOD_NAME), isDefault, metaType, metering);
        }
        // When the type equals IntegerVariableValue.STRINGS[6], parsing is handed to
        // IntegerVariableValue before the value is read.
        if (IntegerVariableValue.STRINGS[6].equals(type)) {
            return IntegerVariableValue.fromJson(json, metaType, metering);
        }
        // A missing value key and an explicit JSON null both give null; anything else goes through
        // JsonMapper.mapValue.
        Object value = json.isNull("value") ? null : JsonMapper.mapValue(json.get("value"));
        // Winner entries must also carry the winner id key.
        if (WinnerValue.KIND_WINNER.equals(kind)) {
            return new WinnerValue(name, type, value, isDefault, metaType, metering, json.getString(WinnerValue.WINNER_ID));
        }
        return new VariableValue(name, type, value, isDefault, metaType, metering);
    }

    /** The value's type name (the same names VariableHelper.getType gives). */
    public String typeName() {
        return type;
    }

    public Object rawValue() {
        return value;
    }

    public final String getType() {
        return typeName();
    }

    public final Object getValue() {
        return rawValue();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getName() {
        return key;
    }

    protected String kind() {
        return KIND_VARIABLE;
    }

    @Override
    protected void writeJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put(KIND, kind());
        jsonObject.put("name", key);
        jsonObject.put("type", typeName());
        jsonObject.put("default", isDefault);
        if (metaType != null) {
            jsonObject.put("meta", metaType.toJson());
        }
        if (metering != null) {
            jsonObject.put("metering", metering.toJson());
        }
        // Maps and lists are converted back to JSON with JsonMapper; a null value writes no key,
        // which parse reads back as null.
        if (value != null) {
            jsonObject.put("value", value instanceof Map ? JsonMapper.fromMap((Map<?, ?>) value)
                    : value instanceof List ? JsonMapper.fromList((List<?>) value) : value);
        }
    }
}
