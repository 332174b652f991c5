/*
 * A request that reads the whole response body, decodes it as UTF-8 and parses it as a JSON array
 * of names into a set. url and name are both set to the given URL.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A GET whose answer is a JSON array of key names.
 */
class KeysRequest extends StreamParser<Set<String>> {
    KeysRequest(RemoteConfigClient client, String url) {
        super(client, null);
        this.url = url;
        this.name = url;
    }

    @Override
    Set<String> parse(InputStream stream) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(HashHelper.readBytes(stream), Charset.forName("UTF-8")));
            // A HashSet, so duplicate names in the array collapse into one entry and order is not
            // kept.
            Set<String> keys = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            return keys;
        } catch (JSONException e) {
            // Malformed JSON is rethrown as IOException, the only checked exception parse
            // declares, so callers treat it as a failed read.
            throw new IOException(e);
        }
    }
}
