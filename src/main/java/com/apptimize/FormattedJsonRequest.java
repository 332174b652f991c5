/*
 * FormattedJsonRequest is a StreamParser that builds a request URL for a RemoteConfigClient and
 * hands the response stream back to that client, which parses it into a JSONObject. The URL is
 * made from a format string, the table default or Config.urlFormat when that is set. The format is
 * filled with the cache key, a random non-negative number and the name. The request method and a
 * debug log prefix also come from the string table, which the static initializer fills before any
 * constructor runs.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class FormattedJsonRequest extends StreamParser<JSONObject> {
    final RemoteConfigClient owner;
    public FormattedJsonRequest(RemoteConfigClient owner, String cacheKey, String name) {
        super(owner,null);
        this.owner = owner;
        String format = strings[2];
        if (Config.urlFormat != null) {
            format = Config.urlFormat;
        }
        // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative:
        // -2147483648 becomes 2147483648.
        this.url = String.format(format,
                cacheKey, Math.abs((long) owner.random.nextInt()), name);

        this.method = strings[0];

        AppLog.debug(RemoteConfigClient.TAG,strings[1] + url);
    }

    @Override
    public JSONObject parse(InputStream stream) {
        // Parsing is left entirely to the owning client.
        return owner.parseResponse(stream);
    }

    private static final String[] strings;
    static {
        // Decodes the XOR-encoded string table
        String[] stringTable = { "", "", "" };
        for (int stringTablePosition = 0; stringTablePosition < stringTable.length; stringTablePosition++) {
            char elemCharArray[] = stringTable[stringTablePosition].toCharArray();
            for (int i = 0; i < elemCharArray.length; i++) {
                char c;
                switch (i % 5) {
                    case 0:
                        c = '_';
                        break;

                    case 1:
                        c = '=';
                        break;

                    case 2:
                        c = 'b';
                        break;

                    case 3:
                        c = '{';
                        break;

                    default:
                        c = '8';
                        break;
                }
                elemCharArray[i] = (char) (elemCharArray[i] ^ c);
            }
            stringTable[stringTablePosition] = new String(elemCharArray).intern();
        }

        strings = stringTable;
    }

}
