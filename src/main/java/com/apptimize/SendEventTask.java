/*
 * Map with exactly two entries, name and salt, set at construction; the owner is kept as a field
 * and is not part of the map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Payload of a sent-event report: the event name and the hash of its salt.
 */
class SendEventTask extends HashMap<String, Object> {
    final EventSender owner;

    SendEventTask(EventSender owner, String name, String hashedSalt) {
        this.owner = owner;
        put("name", name);
        put("salt", hashedSalt);
    }
}
