/*
 * Collects distinct URIs in first-seen order; reset starts over and result returns a copy.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Collects the image URIs found in the values of visual changes.
class ResultResolver {
    final ImageLoader owner;
    /**
     * A repeated URI keeps its first position.
     */
    private final Set<URI> uris = new LinkedHashSet<URI>();

    ResultResolver(ImageLoader owner, Object access) {
        this.owner = owner;
    }

    void reset() {
        uris.clear();
    }

    void add(URI uri) {
        uris.add(uri);
    }

    List<URI> result() {
        return new ArrayList<URI>(uris);
    }
}
