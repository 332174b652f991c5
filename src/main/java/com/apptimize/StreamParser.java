/*
 * Base for one request description: subclasses set the name, url, method, etag and body fields,
 * and implement parse to turn the response stream into a T.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request of RemoteConfigClient: where it goes, what it sends and how its answer is read.
 */
abstract class StreamParser<T> {
    final RemoteConfigClient client;
    String name;
    String url;
    String method;
    String etag;
    Object body;

    StreamParser(RemoteConfigClient client, Object body) {
        this.client = client;
        this.body = body;
    }

    abstract T parse(InputStream stream) throws IOException;
}
