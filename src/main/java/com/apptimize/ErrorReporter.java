/*
 * Keeps at most one pending event map per ErrorCode and forwards each recorded event to an Engine
 * as attributes named by the code's lowercase name. The logging helpers all funnel into
 * recordEvent, which copies the map, stores it under the lock and then calls the engine outside
 * it. setListener accepts only the first engine and replays what was stored before it arrived. The
 * prefixes used by logEntry come from the static initializer, and the holder methods work with
 * EventSender instances.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects SDK events and forwards them to the registered engine.
 */
public class ErrorReporter {

    /**
     * Keyed by code; only the first event recorded for a code is kept and later ones for that code
     * are dropped, so a second LOG_ENTRY never replaces the first. Guarded by this object's lock.
     */
    private Map<ErrorCode, Map<String, Object>> pendingEvents =
            new HashMap<ErrorCode, Map<String, Object>>();

    /**
     * Sets the engine that receives the events, if none is set yet,
     * and hands it the events recorded so far.
     *
     * @param listener The engine.
     */
    public void setListener(Engine listener) {
        // AppLog.version is read once; when it is nonzero the engine is stored but nothing pending
        // is replayed.
        int flag = AppLog.version;
        Map<ErrorCode, Map<String, Object>> pending;
        synchronized (this) {
            // Only the first engine is accepted; any later call returns with no effect, even with
            // a different engine.
            if (this.listener == null) {
                this.listener = listener;
                if (flag != 0) {
                    return;
                }
            }
            else {
                return;
            }
            // Snapshot taken in the same locked block that sets the listener, so setAttributes
            // runs without the lock, and events recorded afterwards forward themselves through
            // recordEvent instead.
            pending = new HashMap<ErrorCode, Map<String, Object>>(pendingEvents);
        }

        for (Map.Entry<ErrorCode, Map<String, Object>> entry : pending.entrySet()) {
            listener.setAttributes(entry.getKey().getName(), entry.getValue());
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * Null until setListener; until then recordEvent only stores events.
     */
    private Engine listener;

    /**
    * Report an event.
    */
    public void logEvent(ErrorCode destination) {
        this.recordEvent(destination, new HashMap<String, Object>());
    }

    /**
    * Report an error.
    */
    public void logError(ErrorCode destination, Exception error) {
        this.recordEvent(destination, new ErrorMap(this, error));
    }

    /**
    * Record an event.
    */
    public void recordEvent(ErrorCode destination, Map<String, Object> event) {
        // Copies the caller's map, so the stored and forwarded event stays fixed if the caller
        // edits its own later; EntryRecord payloads are stored as a plain HashMap.
        event = new HashMap<String, Object>(event);

        synchronized (this) {
                // Presence of the code, not the event's content, decides: an existing code returns
                // here without forwarding, and with AppLog.version nonzero a new event is stored
                // but not forwarded.
                if (!pendingEvents.containsKey(destination)) {
                    pendingEvents.put(destination, event);
                    if (AppLog.version != 0) {
                        return;
                    }
                } else {
                    return;
                }
        }

        // Put this outside the synchronized block:
        if (listener != null) {
            // Events recorded before an engine is set stay only in pendingEvents until setListener
            // replays them.
            listener.setAttributes(destination.getName(), event);
        }
    }

    /**
     * Record an arbitrary string message.
     */
    public void logMessage(String message) {
        recordEvent(ErrorCode.MESSAGE, new DescriptionMap(this, message));
    }

    /**
     * Records a log entry and writes its title to the log output.
     */
    public void logInfo(String tag, String title, String message) {
        logEntry(tag, true, title, message);
    }

    /**
     * Records a log entry without writing its title to the log output.
     */
    public void logWarning(String tag, String title, String message) {
        logEntry(tag, false, title, message);
    }

    /**
     * Records a log entry; only a hash of the message is stored.
     */
    public void logEntry(String tag, boolean isInfo, String title,String message) {
        // strings[0] and strings[1] are prefixes set by the static initializer; the title is
        // logged only for info entries, and the full message only when Config.verbose is on.
        if (isInfo) {
            AppLog.debug(tag, strings[0] + title);
        }

        if (Config.verbose) {
            AppLog.debug(tag, strings[1] + message);
        }

        // if message is empty, will leave string empty
        String messageHash = "";
        // Only the hash is recorded, never the message text; an empty message keeps the empty
        // hash, a non-empty one gets HashHelper's result.
        if (!"".equals(message)) {
            messageHash = HashHelper.hash(message);
        }

        recordEvent(ErrorCode.LOG_ENTRY, new EntryRecord(this, title, messageHash));
    }

    /**
    * Returns the name of the current session.
    */
    public String getSessionName(ConfigProvider config) {
        ((EventSender) createHolder()).send(null, "");

        // The fresh holder is sent on before the name is looked up from the EventSender class.
        return ReflectUtils.sessionName(config, EventSender.class);
    }

    /**
    * Returns the tag derived from the holder class.
    */
    public static String getLogTag() {
        return ReflectUtils.tagOf(EventSender.class);
    }

    /**
     * Internal: get the value stored in the given Holder.
     */
    public String getValue(Object holder) {
        // Any other object, null included, yields null because instanceof is false for it.
        if (holder instanceof EventSender) {
            return ((EventSender) holder).lastEventName;
        }

        return null;
    }

    /**
     * Internal: create a Holder.
     */
    public Object createHolder() {
        return new EventSender(this, null);
    }

    private static final String[] strings;

    static {
        // Fills strings in two passes of the outer loop: state -1 marks the first, which stores
        // index 0 and then sets index 1 and state 0; the state-0 pass stores and leaves by break
        // decode. Each character is XOR-ed with a mask picked by its position modulo 5, one per
        // inner iteration, until pos reaches the length and the buffer is interned.
        String[] decoded = new String[2];
        strings = decoded;
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        switch (pos % 5) {
                            case 0:
                                mask = 122;
                                break;
                            case 1:
                                mask = 90;
                                break;
                            case 2:
                                mask = 4;
                                break;
                            case 3:
                                mask = 78;
                                break;
                            default:
                                mask = 93;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        work = buffer;
                        at = length;
                    }
                    ready = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
