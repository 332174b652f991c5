/*
 * A trie node keyed by attribute sets. insertPath walks a path from offset: once the path is used
 * up it stores the records here, otherwise it hands the rest to the child list. Each node
 * remembers the level of the change set that last wrote it. Writing at a new level discards the
 * node's old records, and matchesLevel prunes children that the current level did not reach.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the selector tree held by {@link CandidateList}: the attributes one level of a selector
 * path asks for, the records of the paths that end here and the subtree of the longer paths.
 */
class MatchKey {

    private final AttributeSet attributes;
    private final CandidateList children = CandidateList.create();
    /**
     * Replaced rather than cleared on a level change, so a list returned earlier by getRecords
     * keeps its old records.
     */
    private List<JsonRecord> records = new ArrayList<JsonRecord>();
    private int level;

    private MatchKey(AttributeSet attributes, int level) {
        this.attributes = attributes;
        this.level = level;
    }

    static MatchKey create(List<AttributeSet> suffix, List<JsonRecord> records, AttributeSet attrs, int level) {
        MatchKey key = new MatchKey(attrs, level);
        key.insertPath(suffix, records, 0, level);
        return key;
    }

    /** The version (level of the change set) this key was last filled at. */
    static Integer getLevel(MatchKey key) {
        return key.level;
    }

    static List<JsonRecord> getRecords(MatchKey key) {
        return key.records;
    }

    static AttributeSet getAttributes(MatchKey key) {
        return key.attributes;
    }

    static CandidateList getChildren(MatchKey key) {
        return key.children;
    }

    void insertPath(List<AttributeSet> path, List<JsonRecord> records, int offset, int level) {
        // Example: a key last filled at level 3 and reached at level 4 drops its level-3 records
        // before adding the new ones; a second level-4 path through it then appends.
        if (this.level != level) {
            // First path of a new change set through this key: what the old set put here goes.
            this.level = level;
            this.records = new ArrayList<JsonRecord>();
        }
        if (offset == path.size()) {
            this.records.addAll(records);
        } else {
            children.insertPath(path, records, offset, level);
        }
    }

    /** Whether the current change set reaches this key; drops the parts of the subtree it does not reach. */
    boolean matchesLevel(int level) {
        if (this.level != level) {
            return false;
        }
        // Pruning happens only below a node that itself matches; a stale node returns false at
        // once and leaves its subtree as is.
        children.filterByLevel(level);
        return true;
    }
}
