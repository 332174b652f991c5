/*
 * Copies the start timing fields from the StartupTimer into map entries along with the given mode.
 * duration is endMillis minus startMillis, so a start of 1000 and an end of 1250 give 250.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Timing of the SDK's start, reported once both ends are recorded.
 */
class StartupReport extends HashMap<String, Object> {
    StartupReport(StartupTimer timer, String mode) {
        put("mode", mode);
        put("mainThread", timer.onMainThread);
        put("start", timer.startMillis);
        put("processStart", timer.processStartTime);
        put("foreground", timer.foregrounded);
        put("fullStart", timer.fullStart);
        put("duration", timer.endMillis - timer.startMillis);
    }
}
