/*
 * StreamJsonRequest is a StreamParser that requests JSON for a RemoteConfigClient and parses the
 * response with the client's settings parser. Its URL joins the given prefix, the client's apiKey,
 * a string-table entry and a random non-negative number. The name and method are set here too. A
 * ParseFailure from the settings parser is wrapped in an IOException, because parse may throw only
 * IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class StreamJsonRequest extends StreamParser<JSONObject> {
    final RemoteConfigClient owner;
    public StreamJsonRequest(RemoteConfigClient owner, String prefix,String name) {
        super(owner,null);
        this.owner = owner;
        // Widening to long before Math.abs means Integer.MIN_VALUE gives 2147483648 instead of
        // staying negative.
        this.url = prefix + owner.apiKey + strings[0] + Math.abs((long) owner.random.nextInt());
        this.name = name;

        this.method = strings[1];
    }

    @Override
    public JSONObject parse(InputStream stream) throws IOException {
        try {
            return owner.settings.parse(stream);
        } catch (ParseFailure x) {
            // The ParseFailure stays attached as the cause.
            throw new IOException(x);
        }
    }
    private static final String[] strings;
    static {
        // Decodes the XOR-encoded string table
        String[] stringTable = { "", "" };
        for (int stringTablePosition = 0; stringTablePosition < stringTable.length; stringTablePosition++) {
            char elemCharArray[] = stringTable[stringTablePosition].toCharArray();
            for (int i = 0; i < elemCharArray.length; i++) {
                char c;
                switch (i % 5) {
                    case 0:
                        c = 'W';
                        break;

                    case 1:
                        c = '^';
                        break;

                    case 2:
                        c = '\020';
                        break;

                    case 3:
                        c = '|';
                        break;

                    default:
                        c = '\016';
                        break;
                }
                elemCharArray[i] = (char) (elemCharArray[i] ^ c);
            }
            stringTable[stringTablePosition] = new String(elemCharArray).intern();
        }

        strings = stringTable;
    }

}
