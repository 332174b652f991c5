/*
 * LOG_ENTRY payload map with title and hash keys; owner is a field, not one of its entries.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Payload of a recorded log entry: its title and the hash of its message.
 */
class EntryRecord extends HashMap<String, Object> {
    final ErrorReporter owner;

    EntryRecord(ErrorReporter owner, String title, String hash) {
        this.owner = owner;
        put("title", title);
        put("hash", hash);
    }
}
