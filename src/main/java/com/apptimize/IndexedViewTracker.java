/*
 * Tracks a view together with an adapter index that is kept here rather than in the base class,
 * which receives null. The index is exposed as a property built by MapUtils.attributesFor from the
 * view's class, a fixed name and the index. The constructor and setIndex both store the index
 * before calling refresh.
 */
package com.apptimize;

import android.view.View;

public class IndexedViewTracker extends ViewBinding {

    /**
     * Boxed, so it may be null; it is handed to attributesFor unchanged.
     */
    private Integer adapterIndex;
    private static final String propertyName;

    static {
        // Each character is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        propertyName = new String(chars).intern();
    }

    public IndexedViewTracker(View view, TrackedNode owner,
            Integer index, ViewBindingManager factory) {
        super(view,owner,null,factory);
        this.adapterIndex = index;
        refresh();
    }

    /**
     * Replaces the index and calls refresh, in the same order the constructor uses.
     */
    public void setIndex(Integer index) {
        this.adapterIndex = index;
        refresh();
    }

    @Override
    protected AttributeSet createProperty(View view) {
        return MapUtils.attributesFor(
                view.getClass(),
                propertyName,
                adapterIndex);
    }
}
