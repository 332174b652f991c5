/*
 * Runs a task at once when the image loader already holds what the changes need; otherwise hands
 * both the changes and the task to the loader's requestBitmaps.
 */
package com.apptimize;

import java.util.List;

class DefaultTaskHandler implements TaskHandler {
    final ImageLoader owner;

    DefaultTaskHandler(ImageLoader owner, Object access) {
        this.owner = owner;
    }

    @Override
    public void handle(List<DebugFlags> changes, BaseTask task) {
        if (owner.isLoaded(changes)) {
            task.run();
            return;
        }
        owner.requestBitmaps(changes, task);
    }
}
