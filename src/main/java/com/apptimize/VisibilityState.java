/*
 * Lists the four visibility states: NONE, STARTED, RESUMED and STOPPED.
 */
package com.apptimize;

enum VisibilityState {
    NONE, STARTED, RESUMED, STOPPED
}
