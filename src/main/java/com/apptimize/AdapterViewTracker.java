/*
 * Binds an AdapterView into the tree of tracked nodes while holding the view only weakly.
 * buildChildren walks the view's current children and binds them through the manager given at
 * construction, using each child's adapter position as its index. getInteractions reports a single
 * tag when the view is clickable.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTracker extends ViewBinding {

    private static final String clickableTag;

    static {
        // Each character is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        clickableTag = new String(chars).intern();
    }

    /**
     * A weak reference keeps this binding from holding the AdapterView alive; once it is
     * collected, buildChildren returns an empty list.
     */
    private final WeakReference<AdapterView> adapterRef;
    private final ViewBindingManager factory;

    public AdapterViewTracker(final AdapterView view, TrackedNode owner,
            final Integer index, final ViewBindingManager factory) {
        super(view,owner,index,factory);
        this.adapterRef = new WeakReference(view);
        this.factory = factory;
    }

    @Override
    protected List<Node> buildChildren() {
        int mode = Config.mode;
        List<Node> result = new ArrayList<Node>();
        AdapterView view = adapterRef.get();
        if (view == null) return result;
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // With mode 0, only children that pass checkClass are bound. Any other mode binds the
            // first child unconditionally, and the break below stops there: with three children
            // and mode 1, the result holds one node.
            if (factory.checkClass(view.getChildAt(i)) ||
                    mode != 0) {
                View element = view.getChildAt(i);
                // The index passed is the child's adapter position from getPositionForView, which
                // can differ from the slot i once the list has scrolled.
                result.add(
                        factory.bindIndexed(
                            element,this,
                            view.getPositionForView(element)));
            }
            if (mode != 0) break;
        }
        return result;
    }

    @Override
    protected JSONArray getInteractions(View view) {
        // Stays empty for a view that is not clickable.
        JSONArray interactions = new JSONArray();
        if (view.isClickable()) {
            interactions.put(clickableTag);
        }
        return interactions;
    }
}
