/*
 * run hands a FlushEventsTask built from this request to TaskDispatcher.runImmediate.
 */
package com.apptimize;

/**
 * Public call: send the recorded events now.
 */
final class FlushEventsRequest extends BaseTask {
    @Override
    public void run() {
        TaskDispatcher.runImmediate(new FlushEventsTask(this));
    }
}
