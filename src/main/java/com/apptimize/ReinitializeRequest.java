/*
 * Task that hands itself, with its setupAgain flag, to a ReinitializeTask that runs at once
 * through TaskDispatcher.runImmediate.
 */
package com.apptimize;

/**
 * Tears the running instance down and, if asked, sets it up again with the same settings.
 */
final class ReinitializeRequest extends BaseTask {
    final boolean setupAgain;

    ReinitializeRequest(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        TaskDispatcher.runImmediate(new ReinitializeTask(this));
    }
}
