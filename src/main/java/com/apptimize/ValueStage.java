/*
 * Adds the test name and variant name of each visited experiment to the shared Variants, but only
 * while the event stage reports active.
 */
package com.apptimize;

/**
 * Notes the variant the user got in each experiment.
 */
class ValueStage extends NoOpVisitor {
    private final Variants variants;
    /**
     * Must be set before the walk, because every experiment visit reads it.
     */
    EventStage eventStage;

    ValueStage(Variants variants) {
        this.variants = variants;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        if (eventStage.isActive()) {
            variants.add(experiment.getTestName(), experiment.getVariantName());
        }
        return true;
    }
}
