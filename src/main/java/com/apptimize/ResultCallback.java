package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Result of a RemoteConfigClient request.
 */
interface ResultCallback<T> {
    /** Offline: the request was skipped. */
    void onSuccess();

    /** HTTP 304: the cached result is still valid. */
    void onCancel();

    /** HTTP 200 with the parsed body. */
    void onConnected(T result, HttpURLConnection connection);

    /** Any other answer, or a failure. */
    void onResponse(HttpURLConnection connection);
}
