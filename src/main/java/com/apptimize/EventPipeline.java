/*
 * The constructor assembles two chains. The setup chain pairs a SetupHandler with the given
 * SdkConfig. The dispatch chain pairs an ExperimentEnrollmentListener, which gets this pipeline as
 * its visitor, with an EventDispatcher that feeds the steps list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventPipeline extends ChainHandler {

    List<StepHandler<?, ?>> steps;

    public EventPipeline(SdkConfig visitor) {
        super(null, null);
        this.steps = new ArrayList<StepHandler<?, ?>>();

        // setup pipeline
        setupHandler = new ChainHandler(
                new SetupHandler(this, null),
                visitor
        );

        // dispatch pipeline
        dispatchHandler = new ChainHandler(
                new ExperimentEnrollmentListener(this),
                new EventDispatcher(this, null)
        );

    }

    /**
     * Adds a step that receives updated experiments
     */
    public EventPipeline addStep(StepHandler<?, ?> step) {
        // Steps are not deduplicated: a step added twice is called twice per update. Returns this
        // so calls can be chained.
        steps.add(step);
        return this;
    }

}
