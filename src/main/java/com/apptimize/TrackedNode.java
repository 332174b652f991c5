/*
 * Declares what every node of the tracked tree offers: its matched candidates, its selector path
 * from the root, a way to gather its descendants, restoring of values outside a keep set, and a
 * JSON form. ViewBinding implements it through Node.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the tracked view tree: the root binders and the per-view nodes under them.
 */
interface TrackedNode {

    /** The change candidates that matched this node. */
    CandidateList getState();

    /** The selector path from the root down to this node. */
    List<AttributeSet> collectProperties();

    /** Adds every node below this one to the set. */
    void collectChildren(Set<TrackedNode> nodes);

    /** Restores the original property values of the nodes below this one that are not in {@code keep}. */
    void updateValues(boolean force, Set<TrackedNode> keep);

    /**
     * Serialized form of this node, including the nodes below it where the implementation has any.
     */
    JSONObject toJson() throws JSONException;
}
