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
    public HttpResponse createConnection(URI uri, RequestConfig listener, List<Pair<String, String>> additionalHeaders);

}
