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
        if (DeepEquals.equalsNullSafe(parent.owner.idGenerator.firstScore(), parent.styleVersion)) {
            parent.owner.idGenerator.addEntries(parent.styles);
            for (ViewBinder binder : parent.owner.allViews()) {
                binder.rebind(parent.owner.idGenerator);
                if (stopAfterFirst) {
                    break;
                }
            }
        }
    }
}
