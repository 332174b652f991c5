package com.apptimize;

import java.util.List;

public interface NodeFilter {
    boolean accepts(StateVisitor visitor);
    List<NodeFilter> getChildren();
}
