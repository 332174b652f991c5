/*
 * Receives the ExperimentState produced once the engine processes new data.
 */
package com.apptimize;

/**
 * Told when the engine has processed new experiment data.
 */
interface EngineDataListener {
    void onDataProcessed(ExperimentState state);
}
