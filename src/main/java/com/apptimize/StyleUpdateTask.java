/*
 * Task that wraps itself, with its style version and change list, in a StylesActivityListener and
 * hands that to the owner's dispatcher; the listener, not this task, applies the changes.
 */
package com.apptimize;

import java.util.List;

// Applies a list of visual changes once their images are loaded, unless
// the changes were replaced in the meantime.
class StyleUpdateTask extends BaseTask {
    final ActivityViewTracker owner;
    final Integer styleVersion;
    final List<DebugFlags> styles;

    StyleUpdateTask(ActivityViewTracker owner, Integer styleVersion, List<DebugFlags> styles) {
        this.owner = owner;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        owner.dispatcher.dispatchListener(new StylesActivityListener(this));
    }
}
