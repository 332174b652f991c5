/*
 * Callback contract that pairs a list of visual changes with a task.
 */
package com.apptimize;

import java.util.List;

// Runs a task once the images of a list of visual changes are ready.
interface TaskHandler {
    void handle(List<DebugFlags> changes, BaseTask task);
}
