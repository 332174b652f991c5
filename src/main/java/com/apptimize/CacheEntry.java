/*
 * Immutable pair of a cache file's text and its modification time, as ConfigFiles reads them.
 */
package com.apptimize;

import java.util.Date;

/**
 * One cache file's content and when it was written.
 */
final class CacheEntry {
    private final Date timestamp;
    private final String data;

    CacheEntry(Date timestamp, String data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getData() {
        return data;
    }
}
