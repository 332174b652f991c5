package com.apptimize;

/**
 * Marks the package constructors of the pipeline's former inner classes.
 */
final class PipelineAccess {
    private PipelineAccess() {
    }
}
