/*
 * Pairs a variant with a ClientInfo, and can rebuild itself from JSON or write itself out. create
 * starts with a fresh ClientInfo, while createMatching keeps the previous one when the new variant
 * belongs to the same experiment. flush looks at the variant's events and SessionFlags.enabled to
 * decide whether the client info is cleared, sent, or both.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentMetrics {

    public final ExperimentVariant variant;
    public final ClientInfo clientInfo;

    /**
     * Both arguments are checked before any field is set, so no instance holds a null variant or
     * client info.
     */
    public ExperimentMetrics(ExperimentVariant variant, ClientInfo clientInfo) {
        if (variant == null || clientInfo == null) {
            throw new NullPointerException();
        }

        this.variant = variant;
        this.clientInfo = clientInfo;
    }

    public static ExperimentMetrics create(ExperimentVariant variant) {
        return new ExperimentMetrics(variant, ClientInfo.create());
    }

    /**
     * Only a variant of the same experiment may inherit the client info: previous experiment id 7
     * with new id 8 throws IllegalStateException, and a null previous throws NullPointerException.
     */
    public static ExperimentMetrics createMatching(ExperimentVariant variant, ExperimentMetrics previous) {
        if (variant.getExperimentId() != previous.variant.getExperimentId()) {
            throw new IllegalStateException(strings[0]);
        }
        return new ExperimentMetrics(variant, previous.clientInfo);
    }

    @SuppressWarnings("ConstantConditions")
    public static ExperimentMetrics fromJson(JSONObject document, ConfigProvider provider) throws JSONException {
        ClientInfo clientInfo = ClientInfo.fromJson(document.getJSONObject(strings[3]));
        // Both nested objects must be present; a missing key makes getJSONObject throw
        // JSONException before the constructor runs.
        ExperimentVariant variant = ExperimentVariant.fromJson(document.getJSONObject(strings[4]), provider);

        return new ExperimentMetrics(variant, clientInfo);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject document = new JSONObject();
        document.put(strings[2], variant.toJson());
        document.put(strings[1], clientInfo.toJson());
        return document;
    }

    @SuppressWarnings("ConstantConditions")
    void flush() {
        // With enabled false the loop checks every event: one non-block event means send only, and
        // an all-block list means clear and return without sending. With enabled true only the
        // first event is checked, so events [BlockEvent, other] are cleared and then sent, while
        // the same list with enabled false is only sent. An empty event list counts as all block.
        boolean enabled = SessionFlags.enabled;
        // When every session event is a block event, the client info is cleared instead of sent.
        boolean allEventsWereBlockEvents = true;
        for (Flags event : variant.getEvents()) {
            if (!(event instanceof BlockEvent)) {
                allEventsWereBlockEvents = false;
            }
            if (enabled) {
                break;
            }
        }
        if (allEventsWereBlockEvents) {
            clientInfo.clear();
            if (!enabled) {
                return;
            }
        }
        clientInfo.send();
    }

    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", ""};
        strings = new String[encoded.length];
        // Each constant is decoded once when the class loads and is only read after that.
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes an encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles through five values by index mod 5, so index 5 uses the same key as
            // index 0.
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
