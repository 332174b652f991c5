package com.apptimize;

/**
 * Interface for listening for start/stop events.
 */
public interface StartStopListener {

    void onStart();

    void onStop();

}
