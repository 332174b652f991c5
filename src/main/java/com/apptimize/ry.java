/*
 * Returns a freshly constructed EmptyFactory, typed as ue, on every call.
 */
package com.apptimize;

public class ry
{
    public static ue a()
    {
        return new EmptyFactory();
    }
}
