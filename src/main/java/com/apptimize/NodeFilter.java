package com.apptimize;

import java.util.List;

public interface NodeFilter {
    boolean accepts(SdkConfig config);
    List<NodeFilter> getChildren();
}
