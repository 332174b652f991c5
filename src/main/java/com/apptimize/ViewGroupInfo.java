/*
 * Produces a JSON array with one object per child of a group, holding the child's class name, id
 * and visibility.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Describes all children of a view group in drawing order, tracked or not.
class ViewGroupInfo {
    static final String CLASS = "class";
    static final String ID = "id";
    static final String VISIBILITY = "visibility";

    static JSONArray describeChildren(ViewGroup group) throws JSONException {
        JSONArray children = new JSONArray();
        // Children come in getChildAt index order, and a group with no children gives an empty
        // array.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            JSONObject info = new JSONObject();
            info.put(CLASS, child.getClass().getName());
            info.put(ID, child.getId());
            info.put(VISIBILITY, child.getVisibility());
            children.put(info);
        }
        return children;
    }
}
