/*
 * One overload per node type lets a walker call the right handler by the node's type, and each
 * implementation decides per node whether that node's children are walked.
 */
package com.apptimize;

/**
 * Visitor over the published experiment state (see ExperimentStateSource.accept). A visit returns true to walk into the node's children.
 */
public interface SdkConfig {
    boolean visit(VariableValue change);

    boolean visit(FeatureFlag flag);

    boolean visit(Flags event);

    boolean visit(ErrorEvent change);

    boolean visit(BlockEvent change);

    boolean visit(StartEvent startEvent);

    boolean visit(ExperimentVariant experiment);

    boolean visit(PropertyChange change);
}
