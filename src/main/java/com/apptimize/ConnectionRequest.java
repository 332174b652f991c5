/*
 * POSTs a text body to a URL through the StreamParser base and decodes the whole response as UTF-8
 * text; the URL also serves as the request's name.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A POST of a text body whose answer is read as text.
 */
class ConnectionRequest extends StreamParser<String> {
    ConnectionRequest(RemoteConfigClient client, String url, String body) {
        super(client, body);
        this.url = url;
        this.name = url;
    }

    @Override
    String parse(InputStream stream) throws IOException {
        return new String(HashHelper.readBytes(stream), Charset.forName("UTF-8"));
    }
}
