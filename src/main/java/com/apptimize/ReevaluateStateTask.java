/*
 * Task that reruns queueEvent on the engine's current state with forced evaluation, recording the
 * trigger and passing no event name.
 */
package com.apptimize;

/**
 * After a refresh caused by changed attributes: evaluates the current published state again,
 * recording what triggered it.
 */
class ReevaluateStateTask extends BaseTask {
    final Engine owner;
    final String trigger;

    ReevaluateStateTask(Engine owner, String trigger) {
        this.owner = owner;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        StateSnapshot current = owner.getCurrentState();
        // Skipped when no state is published yet or when its config is not an
        // ExperimentStateSource.
        if (current != null && current.getConfig() instanceof ExperimentStateSource) {
            owner.queueEvent((ExperimentStateSource) current.getConfig(), trigger, null, true);
        }
    }
}
