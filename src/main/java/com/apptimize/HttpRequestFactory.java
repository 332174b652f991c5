package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * Creates HTTP connections.
 */
public interface HttpRequestFactory {

    /**
     * Creates a request.
     */
    public SocketConnection createConnection(URI uri, SocketListener listener, List<Pair<String, String>> additionalHeaders);

}
