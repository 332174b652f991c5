package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentMetrics {

    public final ExperimentVariant sessionState;
    public final ClientInfo clientInfo;

    public ExperimentMetrics(ExperimentVariant sessionState, ClientInfo clientInfo) {
        if (sessionState == null || clientInfo == null) {
            throw new NullPointerException();
        }

        this.sessionState = sessionState;
        this.clientInfo = clientInfo;
    }

    public static ExperimentMetrics create(ExperimentVariant sessionState) {
        return new ExperimentMetrics(sessionState, ClientInfo.create());
    }

    public static ExperimentMetrics createMatching(ExperimentVariant sessionState, ExperimentMetrics previous) {
        if (sessionState.getExperimentId() != previous.sessionState.getExperimentId()) {
            throw new IllegalStateException(strings[0]);
        }
        return new ExperimentMetrics(sessionState, previous.clientInfo);
    }

    @SuppressWarnings("ConstantConditions")
    public static ExperimentMetrics fromJson(JSONObject document, ConfigProvider listener) throws JSONException {
        ClientInfo clientInfo = ClientInfo.fromJson(document.getJSONObject(strings[3]));
        ExperimentVariant sessionState = ExperimentVariant.fromJson(document.getJSONObject(strings[4]), listener);

        return new ExperimentMetrics(sessionState, clientInfo);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject document = new JSONObject();
        document.put(strings[2], sessionState.toJson());
        document.put(strings[1], clientInfo.toJson());
        return document;
    }

    @SuppressWarnings("ConstantConditions")
    void flush() {
        boolean enabled = SessionFlags.enabled;
        // When every session event is a block event, the client info is cleared instead of sent.
        boolean allEventsWereBlockEvents = true;
        for (Flags event : sessionState.getEvents()) {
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
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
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
