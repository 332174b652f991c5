/*
 * Immutable pair of a block and one record, both fixed at construction and returned as given.
 */
package com.apptimize;

/**
 * One view-property record of a visual block, as the evaluation visitor sees it.
 */
class PropertyChange {
    private final DebugFlags block;
    private final JsonRecord record;

    PropertyChange(DebugFlags block, JsonRecord record) {
        this.block = block;
        this.record = record;
    }

    DebugFlags getBlock() {
        return block;
    }

    JsonRecord getRecord() {
        return record;
    }
}
