/*
 * Relays a Java-WebSocket client's callbacks to a RequestConfig and answers header lookups from
 * the opening handshake. A volatile released flag is set by the first close or error callback or
 * by a local close(). Once it is set, all further reports stop, so the listener gets at most one
 * onClose or onFailure and nothing after it.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket connection made by WebSocketRequestFactory; reports its events to a RequestConfig
 * until it is closed from this side or has ended.
 */
class WebSocketConnection extends WebSocketClient implements HttpResponse {
    private final RequestConfig listener;
    private volatile boolean released = false;
    private volatile ServerHandshake handshake;

    WebSocketConnection(URI uri, Map<String, String> headers, RequestConfig listener) {
        super(uri, headers);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Stored even after release, so getHeader can still answer.
        this.handshake = handshake;
        if (!released) {
            listener.onOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        if (!released) {
            listener.onText(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        if (!released) {
            // Copies the buffer's remaining bytes, which moves its position to the end.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onBinary(data);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (!released) {
            released = true;
            listener.onClose(code, reason);
        }
    }

    @Override
    public void onError(Exception ex) {
        if (!released) {
            released = true;
            listener.onFailure(ex);
        }
    }

    @Override
    public void close() {
        released = true;
        super.close();
    }

    @Override
    public String getHeader(String name) {
        // Read once into a local, so the null check and the lookup see the same handshake even if
        // onOpen runs in the meantime.
        ServerHandshake current = handshake;
        if (current == null || !current.hasFieldValue(name)) {
            return null;
        }
        return current.getFieldValue(name);
    }
}
