/*
 * On an activity callback, adds the task's styles only when the candidates' first score equals the
 * task's style version, compared null-safely. It then rebinds the view binders, and when
 * enableCount is nonzero only the first binder is rebound.
 */
package com.apptimize;

import android.app.Activity;

class StylesActivityListener extends ActivityCallback {
    final StyleUpdateTask parent;

    StylesActivityListener(StyleUpdateTask styleUpdateTask) {
        parent = styleUpdateTask;
    }

    @Override
    public void onActivity(Activity activity) {
        boolean stopAfterFirst = ActivityViewTracker.enableCount != 0;
        if (DeepEquals.equalsNullSafe(parent.owner.candidates.firstScore(), parent.styleVersion)) {
            parent.owner.candidates.addEntries(parent.styles);
            for (ViewBinder binder : parent.owner.allViews()) {
                binder.rebind(parent.owner.candidates);
                if (stopAfterFirst) {
                    break;
                }
            }
        }
    }
}
