/*
 * Creates a WebSocketConnection for the listener and starts connecting before returning it; the
 * open, messages and any failure arrive later through the listener.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the dashboard connections as WebSockets (Java-WebSocket).
 */
class WebSocketRequestFactory implements HttpRequestFactory {

    @Override
    public HttpResponse createConnection(URI uri, RequestConfig listener, List<Pair<String, String>> additionalHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        if (additionalHeaders != null) {
            for (Pair<String, String> header : additionalHeaders) {
                // A repeated header name keeps only its last value, and a null list adds no
                // headers.
                headers.put(header.first, header.second);
            }
        }
        WebSocketConnection connection = new WebSocketConnection(uri, headers, listener);
        connection.connect();
        return connection;
    }
}
