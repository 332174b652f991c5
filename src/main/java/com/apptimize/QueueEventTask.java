/*
 * Task that captures the arguments of one queueEvent call and makes that call later, on whatever
 * thread runs it; forceEval is passed through unchanged.
 */
package com.apptimize;

/**
 * Runs Engine.queueEvent on the engine's serial executor.
 */
class QueueEventTask extends BaseTask {
    final Engine owner;
    final ExperimentStateSource config;
    final String trigger;
    final String eventName;
    final boolean forceEval;

    QueueEventTask(Engine owner, ExperimentStateSource config, String trigger, String eventName, boolean forceEval) {
        this.owner = owner;
        this.config = config;
        this.trigger = trigger;
        this.eventName = eventName;
        this.forceEval = forceEval;
    }

    @Override
    public void run() {
        owner.queueEvent(config, trigger, eventName, forceEval);
    }
}
