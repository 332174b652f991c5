/*
 * Records incoming events into the maps and list handed to the constructor, gated by an upload
 * state. Start events are only logged, while onEvent passes each event, with the start event
 * currently held by eventSource, to recordEvent. There, a named value replaces any earlier entry
 * of the same name and stores the start event's timestamp under that name, and a block event
 * appends its block to the pending list. uploadState and eventSource are not set by the
 * constructor, so they must be assigned before onStart or onEvent runs. Log text comes from a
 * static array filled by decode.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class EventCollector extends BaseCollector {

    private final Map<String, VariableValue> eventsByName;
    private final Map<String, Long> timestampsByName;
    private final List<DebugFlags> pendingBlocks;
    private final ConfigProvider provider;
    UploadState uploadState;
    EventSource eventSource;

    public EventCollector(Map<String, VariableValue> eventsByName, Map<String, Long> timestampsByName, List<DebugFlags> pendingBlocks, ConfigProvider provider) {
        this.eventsByName = eventsByName;
        this.timestampsByName = timestampsByName;
        this.pendingBlocks = pendingBlocks;
        this.provider = provider;
    }

    @Override
    public boolean onStart(StartEvent event) {
        // Logs only, and does not stop the start, when recording is neither allowed nor
        // overridden.
        if (!uploadState.isRecordingAllowed() && !uploadState.isRecordingOverridden()) {
            AppLog.verboseForced(LogTags.TAG, strings[0] + event.getId());
        }
        // Independent of the check above, so one start event can log twice; the method returns
        // true on every path.
        if (!uploadState.isStopped()) {
            AppLog.verboseForced(LogTags.TAG, strings[1] + event.getId());
        }
        return true;
    }

    @Override
    public boolean onEvent(Flags event) {
        // Without a current start event there is no timestamp to store, so the event is dropped.
        if (eventSource.getStartEvent() != null) {
            recordEvent(eventSource.getStartEvent(), event);
        }
        return true;
    }

    private void recordEvent(StartEvent startEvent, Flags event) {
        // Checked before the permission test, so a stopped state drops the event with no log line.
        if (uploadState.isStopped()) return;

        if (!uploadState.isRecordingAllowed() && !uploadState.isRecordingOverridden()) {
            AppLog.verboseForced(LogTags.TAG, strings[3] + startEvent.getId());
            return;
        }

        if (event instanceof VariableValue) {
            VariableValue namedEvent = (VariableValue) event;
            String name = namedEvent.getName();
            // A repeated name only logs, with separate wording for error events, and the new value
            // still replaces the old one.
            if (eventsByName.containsKey(name)) {
                if (namedEvent instanceof ErrorEvent) {
                    AppLog.debugForced(LogTags.TAG, strings[5] + Flags.describe(name) + strings[4]);
                } else {
                    AppLog.debugForced(LogTags.TAG, strings[2] + Flags.describe(name) + strings[6]);
                }
            }
            // Both maps are written under the same key, which keeps each stored value paired with
            // its timestamp.
            eventsByName.put(name, namedEvent);
            timestampsByName.put(name, startEvent.getTimestamp());
            return;
        }

        // Any event that is neither a named value nor a block event is ignored.
        if (event instanceof BlockEvent) {
            pendingBlocks.add(((BlockEvent)event).getBlock());
        }
    }

    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * XORs each character with a key picked by its position mod 5, so index 6 uses the key for
     * case 1; an empty input skips the loop, and the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
