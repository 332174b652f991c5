/*
 * A fixed set of six property names, filled in the constructor, for membership tests.
 */
package com.apptimize;

import java.util.HashSet;

// The names of the view properties whose values are images.
class KnownKeySet extends HashSet<String> {
    KnownKeySet() {
        add("background");
        add("imageDrawable");
        add("buttonDrawable");
        add("thumb");
        add("progressDrawable");
        add("icon");
    }
}
