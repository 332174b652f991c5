/*
 * A VariableValue whose value is a method name, always of kind KIND_CODE_BLOCK. The constructor
 * passes the method name to the superclass as the value and also keeps it in its own field, and
 * writeJson adds it under METHOD_NAME after the superclass has written its fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code-block variable: names the variant method of an ApptimizeTest to run.
 * JSON: a variable with "kind": "codeBlock" and "methodName".
 */
public class ErrorEvent extends VariableValue {
    static final String KIND_CODE_BLOCK = "codeBlock";
    static final String METHOD_NAME = "methodName";

    private final String methodName;

    public ErrorEvent(String key, String methodName, boolean isDefault, ValueMetaType metaType, MeteringInfo metering) {
        super(key, KIND_CODE_BLOCK, methodName, isDefault, metaType, metering);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    protected String kind() {
        return KIND_CODE_BLOCK;
    }

    @Override
    protected void writeJson(JSONObject jsonObject) throws JSONException {
        super.writeJson(jsonObject);
        jsonObject.put(METHOD_NAME, methodName);
    }
}
