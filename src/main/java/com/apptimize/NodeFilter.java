/*
 * A filter that answers accepts for an SdkConfig and lists child filters, so filters can form a
 * tree.
 */
package com.apptimize;

import java.util.List;

public interface NodeFilter {
    boolean accepts(SdkConfig visitor);
    List<NodeFilter> getChildren();
}
