/*
 * Single-method lookup by attribute name; what an unknown name yields is up to each
 * implementation.
 */
package com.apptimize;

/**
 * Gives the value of a named attribute that a selector asks about and the node does not carry.
 */
interface ValueResolver {

    Object resolve(String name);
}
