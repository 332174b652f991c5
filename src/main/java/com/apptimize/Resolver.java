/*
 * Turns a string into a typed value; parsing may throw JSONException.
 */
package com.apptimize;

public interface Resolver<T>
{
    T resolve(String val) throws org.json.JSONException;
}
