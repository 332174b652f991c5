/*
 * Tree node pairing an item with a weight and children. accepts passes the item to the visitor's
 * visit overload for its type, then walks the children only if that visit returned true.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the published state tree that ExperimentStateSource hands to a visitor: an experiment variant, a start entry,
 * a feature flag or a change, with its children.
 */
final class ConfigNode implements NodeFilter {
    final Object item;
    final long weight;
    private final List<NodeFilter> children;

    ConfigNode(Object item, long weight, List<NodeFilter> children) {
        this.item = item;
        this.weight = weight;
        this.children = children;
    }

    /**
     * Wraps each change as a leaf with weight 0 and an empty list; a null list yields an empty
     * result.
     */
    static List<NodeFilter> of(List<? extends Flags> changes) {
        List<NodeFilter> nodes = new ArrayList<NodeFilter>();
        if (changes != null) {
            for (Flags change : changes) {
                nodes.add(new ConfigNode(change, 0, new ArrayList<NodeFilter>()));
            }
        }
        return nodes;
    }

    @Override
    public boolean accepts(SdkConfig visitor) {
        boolean descend = dispatch(visitor);
        if (descend) {
            for (NodeFilter child : children) {
                // Child results are ignored; only this node's own visit decides the return value.
                child.accepts(visitor);
            }
        }
        return descend;
    }

    private boolean dispatch(SdkConfig visitor) {
        // The first matching check wins, so the specific types come before Flags, which catches
        // any other Flags subtype.
        if (item instanceof ExperimentVariant) return visitor.visit((ExperimentVariant) item);
        if (item instanceof StartEvent) return visitor.visit((StartEvent) item);
        if (item instanceof FeatureFlag) return visitor.visit((FeatureFlag) item);
        if (item instanceof PropertyChange) return visitor.visit((PropertyChange) item);
        if (item instanceof ErrorEvent) return visitor.visit((ErrorEvent) item);
        if (item instanceof VariableValue) return visitor.visit((VariableValue) item);
        if (item instanceof BlockEvent) return visitor.visit((BlockEvent) item);
        if (item instanceof Flags) return visitor.visit((Flags) item);
        // An item of none of these types lets the walk continue into its children.
        return true;
    }

    @Override
    public List<NodeFilter> getChildren() {
        return children;
    }
}
