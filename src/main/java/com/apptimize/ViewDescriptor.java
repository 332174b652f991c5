/*
 * Fills a JSONObject with one view's properties during construction: the view's id, its resource
 * name when one resolves, visibility, enabled flag, alpha, content description and, for text
 * views, the text. A JSONException ends the filling and is logged rather than thrown, so a
 * descriptor may hold only the keys put before the failure.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

// The details of a view shown in the layout dump: its id and resource
// name, state and text.
class ViewDescriptor extends JSONObject {
    static final String TAG = ViewDescriptor.class.getSimpleName();
    static final String ID = "id";
    static final String RESOURCE_NAME = "resourceName";
    static final String VISIBILITY = "visibility";
    static final String ENABLED = "enabled";
    static final String ALPHA = "alpha";
    static final String CONTENT_DESCRIPTION = "contentDescription";
    static final String TEXT = "text";

    /**
     * The binding this description belongs to; it is kept as a field and is not written into the
     * JSON.
     */
    final ViewBinding owner;

    ViewDescriptor(ViewBinding owner, View view) {
        this.owner = owner;
        try {
            int id = view.getId();
            put(ID, id);
            // View.NO_ID has no resource behind it, so the name lookup is skipped and the key is
            // left out.
            if (id != View.NO_ID) {
                try {
                    put(RESOURCE_NAME, view.getResources().getResourceName(id));
                } catch (Resources.NotFoundException ex) {
                    // generated id without a resource name
                }
            }
            put(VISIBILITY, view.getVisibility());
            put(ENABLED, view.isEnabled());
            put(ALPHA, view.getAlpha());
            if (view.getContentDescription() != null) {
                put(CONTENT_DESCRIPTION, view.getContentDescription().toString());
            }
            if (view instanceof TextView) {
                // String.valueOf turns a null text into the string "null", so the key is still
                // written.
                put(TEXT, String.valueOf(((TextView) view).getText()));
            }
        } catch (JSONException ex) {
            AppLog.warning(TAG, "Could not describe " + view.getClass().getName(), ex);
        }
    }
}
