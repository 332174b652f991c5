/*
 * Extends DataInputStream with readExactly, which fills a byte array of the requested size and
 * throws an IOException if the stream ends first. The exception message comes from a format string
 * that the static initializer unmasks once, and it is given the bytes read and the size wanted.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactDataInputStream extends DataInputStream {

    public ExactDataInputStream(InputStream in) {
        super(in);
    }

    private static final String errorFormat;
    static {
        final String crypted = "";
        char[] buf = crypted.toCharArray();
        for (int i=0; i<buf.length; i++) {
            int mask;
            switch(i % 5) {
            case 0:
                mask = 125;
                break;
            case 1:
                mask = 51;
                break;
            case 2:
                mask = 53;
                break;
            case 3:
                mask = 95;
                break;
            default:
                mask = 127;
            }
            char b = buf[i];
            char c = (char) (b ^ mask);
            buf[i] = c;
        }
        errorFormat = new String(buf).intern();
    }


    public byte [] readExactly(int size) throws IOException {
        // A size of 0 returns an empty array without reading; a negative size fails here.
        byte [] buffer = new byte[size];
        int offset = 0;
        // A read may return fewer bytes than asked, so the loop resumes at offset; size 10 with
        // reads of 6 then 4 ends at 10.
        while (offset < size) {
            int bytesRead = read(buffer, offset, size - offset);
            if (bytesRead == -1)
                break;
            offset += bytesRead;
        }

        // End of stream (-1) before the array is full, e.g. 6 of 10, is reported as an exception
        // instead of returning a partly filled buffer.
        if (offset != size)
            throw new IOException(String.format(errorFormat, offset, size));

        return buffer;
    }
}
