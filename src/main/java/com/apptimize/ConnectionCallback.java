/*
 * Records the connection passed to onConnected into an AtomicReference supplied and owned by the
 * caller. The caller can read that connection once the request has finished. onSuccess only logs a
 * fixed message under RemoteConfigClient's tag. onResponse and onCancel do nothing.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCallback implements ResultCallback<String> {

    final RemoteConfigClient remoteConfigClient;
    final AtomicReference<HttpURLConnection> successConnection;
    /**
     * Decoded once, when the class is loaded.
     */
    private static final String LOG_MESSAGE = decode("");

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // The key cycles by character position modulo 5, so decoding is the same XOR as encoding.
        // The result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ConnectionCallback(RemoteConfigClient remoteConfigClient, AtomicReference<HttpURLConnection> successConnection) {
        this.remoteConfigClient = remoteConfigClient;
        this.successConnection = successConnection;
    }

    @Override
    public void onConnected(String tag, HttpURLConnection connection) {
        // The tag is ignored. Each call overwrites the reference, so the last connection reported
        // wins.
        this.successConnection.set(connection);
    }

    @Override
    public void onResponse(HttpURLConnection connection) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSuccess() {
        AppLog.infoForced(RemoteConfigClient.TAG, LOG_MESSAGE);
    }
}
