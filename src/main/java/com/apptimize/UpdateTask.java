/*
 * Specializes FetchTask so that each listener is handed the config and the callback task through
 * the listener's onFailure method.
 */
package com.apptimize;

/**
 * Hands a config to every listener to prepare from what it has at hand, and runs the next task once all have called back.
 */
class UpdateTask extends FetchTask {
    UpdateTask(ListHolder<BitmapSource> listeners, BaseTask after, ConfigBase config) {
        super(listeners, after, config);
    }

    @Override
    void hand(BitmapSource listener, BaseTask callback) {
        listener.onFailure(config, callback);
    }
}
