/*
 * Holds the server address and timing settings. The two URL getters derive endpoints from the
 * server address, and parse turns a metadata response stream into JSON.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server settings of the client, read from the app's properties at start: where metadata comes from and where
 * events go, and how metadata answers are read.
 */
public class ClientSettings {
    private final String serverUrl;
    final String region;
    final String environmentKey;
    /**
     * Boxed, so null means the setting is absent.
     */
    final Long refreshIntervalMs;
    final Long timeoutMs;

    public ClientSettings(String serverUrl, String region, String environmentKey, Long refreshIntervalMs, Long timeoutMs) {
        this.serverUrl = serverUrl;
        this.region = region;
        this.environmentKey = environmentKey;
        this.refreshIntervalMs = refreshIntervalMs;
        this.timeoutMs = timeoutMs;
    }

    /** Prefix of the metadata URL (the request appends the app key), or null when no server is configured. */
    String getMetadataUrl() {
        // For example, server "S" gives "S/metadata/".
        return serverUrl == null ? null : serverUrl + "/metadata/";
    }

    /** Where events are posted, or null when no server is configured. */
    String getUploadUrl() {
        return serverUrl == null ? null : serverUrl + "/events";
    }

    JSONObject parse(InputStream stream) throws ParseFailure {
        try {
            // Reads the whole stream and decodes it as UTF-8 before parsing.
            return new JSONObject(new String(HashHelper.readBytes(stream), Charset.forName("UTF-8")));
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null"; both read and
            // parse failures surface as ParseFailure.
            throw new ParseFailure(String.valueOf(e.getMessage()));
        } catch (JSONException e) {
            throw new ParseFailure(String.valueOf(e.getMessage()));
        }
    }
}
