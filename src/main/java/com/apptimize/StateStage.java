/*
 * Visitor stage that fills collections handed in by its caller, and only while the pipeline's
 * EventStage reports an active variant. It records the ids of the variants it reaches, metrics
 * records for the ones markPersisted accepts, variable values with their test id, and visual
 * blocks. A variant visit returns true, which continues into that variant's changes, only when the
 * variant is active. persistStage and eventStage are assigned after construction and must be set
 * before the first visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records what the enrolled variants give the user: live ids, metrics records, variable values,
 * variable name to variant id, and visual blocks.
 */
class StateStage extends NoOpVisitor {
    private final Map<Long, ExperimentMetrics> fetched;
    private final Map<Long, ExperimentMetrics> referenced;
    private final Set<Long> live;
    private final Map<String, VariableValue> values;
    private final Map<String, Long> shas;
    private final List<DebugFlags> blocks;
    private final ConfigProvider context;
    PersistStage persistStage;
    EventStage eventStage;

    StateStage(Map<Long, ExperimentMetrics> fetched, Map<Long, ExperimentMetrics> referenced, Set<Long> live,
               Map<String, VariableValue> values, Map<String, Long> shas, List<DebugFlags> blocks, ConfigProvider context) {
        this.fetched = fetched;
        this.referenced = referenced;
        this.live = live;
        this.values = values;
        this.shas = shas;
        this.blocks = blocks;
        this.context = context;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        if (!eventStage.isActive()) {
            return false;
        }
        Long id = experiment.getTestId();
        live.add(id);
        // A metrics record is built only when markPersisted returns true for this id.
        if (persistStage.markPersisted(id)) {
            ExperimentMetrics previous = fetched.get(id);
            ExperimentMetrics record = ExperimentMetrics.create(experiment);
            // When a fetched record exists for the id, the new record is built to match it. If
            // that throws IllegalStateException, the error is reported and the plain record from
            // create is kept.
            if (previous != null) {
                try {
                    record = ExperimentMetrics.createMatching(experiment, previous);
                } catch (IllegalStateException e) {
                    context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
                }
            }
            referenced.put(id, record);
        }
        return true;
    }

    @Override
    public boolean visit(VariableValue change) {
        if (eventStage.isActive()) {
            values.put(change.getName(), change);
            // Maps the name to the test id of the active variant, so the last active variant that
            // sets a name wins in both maps.
            shas.put(change.getName(), eventStage.getExperiment().getTestId());
        }
        return true;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        // An ErrorEvent is handled exactly like a variable value.
        return visit((VariableValue) change);
    }

    @Override
    public boolean visit(BlockEvent change) {
        if (eventStage.isActive()) {
            blocks.add(change.getBlock());
        }
        return true;
    }
}
