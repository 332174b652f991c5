package com.apptimize;

/**
 * An open socket connection made by an HttpRequestFactory.
 */
public interface HttpResponse {

    /** Sends a text frame. */
    void send(String text);

    /** Closes the connection; its RequestConfig gets no more events after this. */
    void close();

    /** A header of the server's handshake response, or null. */
    String getHeader(String name);
}
