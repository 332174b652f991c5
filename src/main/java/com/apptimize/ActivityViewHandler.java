package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Receives targets together with the views and activities bound to them.
 */
public interface ActivityViewHandler {
    void attachTarget(Object target);

    void bindView(Object target, View view);

    void onDetach(Object target);

    void bindActivity(Object target, Activity activity);

    void releaseTarget(Object target);
}
