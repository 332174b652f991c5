/*
 * A one-method callback that receives the object an event concerns and an integer action code.
 */
package com.apptimize;

/**
 * Told about events on tracked objects.
 */
interface ViewListener {

    void onEvent(Object obj, int action);
}
