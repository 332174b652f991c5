/*
 * Thin wrapper over System.currentTimeMillis, with elapsed-time and formatted-timestamp helpers
 * built on nowMillis.
 */
package com.apptimize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock time for timings and log lines.
 */
class Clock {
    long nowMillis() {
        return System.currentTimeMillis();
    }

    long elapsedSince(long startMillis) {
        // For example, a start of 1000 with now at 1500 gives 500.
        return nowMillis() - startMillis;
    }

    String currentTimestamp() {
        // Locale.US keeps the digits ASCII, and a fresh formatter per call means no formatter is
        // shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(nowMillis()));
    }
}
