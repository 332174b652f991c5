/*
 * Runs each task at once on the calling thread, on success and failure alike.
 */
package com.apptimize;

public class DirectExecutor implements BitmapSource {

    @Override
    public void onSuccess(ConfigBase configBase, BaseTask task) {
        task.run();
    }

    @Override
    public void onFailure(ConfigBase configBase, BaseTask task) {
        task.run();
    }
}
