/*
 * When run, wraps itself in a VariantTrackingTask and hands that task to
 * TaskDispatcher.runImmediate; the variant id is fixed at construction.
 */
package com.apptimize;

/**
 * Public call: record that the user saw a variant.
 */
final class VariantTrackingRequest extends BaseTask {
    final long variantId;

    VariantTrackingRequest(long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskDispatcher.runImmediate(new VariantTrackingTask(this));
    }
}
