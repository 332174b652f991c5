/*
 * Holds a private copy of custom attribute records, taken at construction, and hands out copies of
 * the list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom attribute records (a list of attribute maps) matched by MAP_CONTAINS conditions.
 */
class CustomAttributeRecords {
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    CustomAttributeRecords(List<Map<String, Object>> records) {
        // A null list gives no records, and each map is copied, so later changes to the caller's
        // maps are not seen here.
        if (records != null) {
            for (Map<String, Object> record : records) {
                this.records.add(new HashMap<String, Object>(record));
            }
        }
    }

    synchronized List<Map<String, Object>> getRecords() {
        // Only the list is copied; the maps inside are shared with callers.
        return new ArrayList<Map<String, Object>>(records);
    }
}
