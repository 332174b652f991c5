/*
 * Runs the request at once on the calling thread for both outcomes: a failure is handled exactly
 * as a success, and neither path reads configBase or the source.
 */
package com.apptimize;

/**
 * Lets the remote settings source take part in config loads: its settings are at hand, so it goes on at once.
 */
class SnapshotSourceLoadListener implements BitmapSource {
    private final SnapshotSource source;

    SnapshotSourceLoadListener(SnapshotSource source) {
        this.source = source;
    }

    @Override
    public void onSuccess(ConfigBase configBase, BaseTask request) {
        request.run();
    }

    @Override
    public void onFailure(ConfigBase configBase, BaseTask request) {
        onSuccess(configBase, request);
    }
}
