package com.apptimize;

import java.util.ArrayList;

// A sublist which contains only one entry, the root AttributeSet of an
// Activity.  Wrapping it as a list allows it to be used in the same
// way as the other types of sublists.
class RootComponentList extends ArrayList<AttributeSet> {
    final AttributeSet rootComponent;
    final ActivityViewTracker owner;

    RootComponentList(ActivityViewTracker owner, AttributeSet rootComponent) {
        super();
        this.owner = owner;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
