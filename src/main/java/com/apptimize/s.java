package com.apptimize;

public interface s<T>
{
    T a(String val) throws org.json.JSONException;
}
