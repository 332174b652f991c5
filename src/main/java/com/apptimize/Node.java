/*
 * Operations on a view's tracking node: rebuilding it, rebinding it under a new owner and index,
 * freezing, refreshing, updating its children, recording tracked setter calls, and applying
 * entries in two passes.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The tracking node bound to one view.
 */
interface Node extends TrackedNode {

    void rebuild();

    void rebind(TrackedNode owner, Integer index);

    void freeze();

    void refresh();

    void updateChildren();

    void trackMethod(ValueBinding binding, Method method);

    void applyPrimaryEntries();

    void applySecondaryEntries();

    /** The view is gone: puts back the original values below this node. */
    void end();
}
