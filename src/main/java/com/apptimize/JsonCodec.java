/*
 * Two-way conversion between Java values and a JSON form J.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Encodes values to the JSON form {@code J} and back.
 */
interface JsonCodec<J> {

    J encode(Object value) throws JSONException;

    Object decode(J json) throws JSONException;
}
