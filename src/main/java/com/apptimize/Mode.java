/*
 * Five run modes; the dispatcher decides how each is handled.
 */
package com.apptimize;

/**
 * How TaskDispatcher runs the work handed to it.
 */
enum Mode {
    SYNC,
    ASYNC,
    MAIN_THREAD,
    MAIN,
    BACKGROUND
}
