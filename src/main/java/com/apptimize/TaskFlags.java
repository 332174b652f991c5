/*
 * Holds one static int shared across the package.
 */
package com.apptimize;

// Opaque control-flow value: read, never acted on.
class TaskFlags {
    static int flag;
}
