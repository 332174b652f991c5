/*
 * Remembers the last event name and hands each event to the ErrorReporter as a SendEventTask,
 * hashing the salt unless it is empty.
 */
package com.apptimize;

class EventSender {
    public String lastEventName;
    final ErrorReporter owner;

    EventSender(ErrorReporter reporter, Object access) {
        owner = reporter;
        lastEventName = null;
    }

    public void send(final String eventName, final String hashSalt) {
        // A null name is dropped and does not overwrite lastEventName.
        if (eventName == null) {
            return;
        }
        lastEventName = eventName;
        String hashedSalt;
        if ("".equals(hashSalt)) {
            hashedSalt = "";
        } else {
            hashedSalt = HashHelper.hash(hashSalt);
        }
        owner.recordEvent(ErrorCode.EVENT_SENT, new SendEventTask(this, eventName, hashedSalt));
    }
}
