package com.apptimize;

/**
 * Factory type returned by {@link ry#a()}.
 */
public interface ue
{
}
