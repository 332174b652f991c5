/*
 * Holder type with only a private constructor, so it is never instantiated.
 */
package com.apptimize;

/**
 * Marks the package constructors of the pipeline's helper classes.
 */
final class PipelineAccess {
    private PipelineAccess() {
    }
}
