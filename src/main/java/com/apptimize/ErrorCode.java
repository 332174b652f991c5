/*
 * Codes under which ErrorReporter keeps one pending event each, reported by lowercase name.
 */
package com.apptimize;

import java.util.Locale;

/**
 * SDK diagnostics recorded by {@link ErrorReporter}; the name is the attribute name they are
 * reported under.
 */
enum ErrorCode {
    DEVICE_DISABLED,
    DOUBLE_VARIABLE_MISSING,
    EMPTY_REQUEST_BODY,
    EVENT_SENT,
    HOOK_ERROR,
    HOOK_INSTALL_FAILED,
    INTERNAL,
    JSON_ERROR,
    LOG_ENTRY,
    MESSAGE,
    MISMATCH,
    MISSING_DEPENDENCY,
    PROCESS_CONFIG_LOADED,
    TIMING,
    UNEXPECTED_SIGNATURE,
    UNSUPPORTED_INDEXED_VIEW,
    VARIABLE_ERROR;

    /**
     * Locale.US keeps the lowercasing fixed whatever the device locale; e.g. LOG_ENTRY becomes
     * log_entry, the attribute name handed to the engine.
     */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
