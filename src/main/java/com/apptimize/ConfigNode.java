package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the published state tree that pp hands to a visitor: an experiment variant, a start entry,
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
    public boolean accepts(SdkConfig config) {
        boolean descend = dispatch(config);
        if (descend) {
            for (NodeFilter child : children) {
                child.accepts(config);
            }
        }
        return descend;
    }

    private boolean dispatch(SdkConfig config) {
        if (item instanceof s4) return config.visit((s4) item);
        if (item instanceof StartEvent) return config.visit((StartEvent) item);
        if (item instanceof FeatureFlag) return config.visit((FeatureFlag) item);
        if (item instanceof PropertyChange) return config.visit((PropertyChange) item);
        if (item instanceof ErrorEvent) return config.visit((ErrorEvent) item);
        if (item instanceof Event2) return config.visit((Event2) item);
        if (item instanceof BlockEvent) return config.visit((BlockEvent) item);
        if (item instanceof Flags) return config.visit((Flags) item);
        return true;
    }

    @Override
    public List<NodeFilter> getChildren() {
        return children;
    }
}
