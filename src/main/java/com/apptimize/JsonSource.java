/*
 * Base type for objects that can give a JSONObject form of themselves.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Something that has a JSON form.
 */
abstract class JsonSource {
    public abstract JSONObject getJson();
}
