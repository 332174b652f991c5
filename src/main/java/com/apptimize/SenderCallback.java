/*
 * Adapts Sender's connection events to the ConfigStore: it builds the handshake from the store's
 * identifiers, forwards each parsed message with the provider, and starts or stops RemoteLogger as
 * the link opens and closes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the dashboard socket's events to ConfigStore.
 */
class SenderCallback {
    private final ConfigStore store;

    SenderCallback(ConfigStore store) {
        this.store = store;
    }

    /** The first message on a new connection: who is connecting. */
    JSONObject handshake() throws JSONException {
        JSONObject hello = new JSONObject();
        hello.put("type", "hello");
        hello.put("appKey", store.appKey);
        hello.put("configId", store.configId);
        hello.put("deviceId", store.deviceId);
        return hello;
    }

    void handleMessage(JSONObject json, ConfigProvider provider) {
        store.handleMessage(json, provider);
    }

    void onConnected() {
        // On every new connection, remote logging is attached before the current variables are
        // sent.
        RemoteLogger.attach(store);
        store.sendVariables();
    }

    void onDisconnected() {
        RemoteLogger.stop();
    }
}
