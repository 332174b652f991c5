/*
 * Groups bytes written through it and passes each full group to Base64Codec, writing what comes
 * back to the wrapped stream. When bit 1 of options is set it encodes 3-byte groups; otherwise it
 * decodes 4-byte groups. In decode mode each byte is first classified by the decode table for
 * options: bytes ranked above WHITE_SPACE are buffered, bytes equal to it are skipped, and any
 * other byte raises an IOException. flushBuffer handles a trailing partial group, and close calls
 * it before closing the wrapped stream.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64FilterStream extends FilterOutputStream {

    /**
     * Messages for the two IOExceptions thrown below: index 0 for a byte the decode table ranks
     * below WHITE_SPACE, and index 1 for a decode flush that still holds a partial group.
     */
    private static final String[] ERRORS = decode(new String[]{
            "",
            ""
    });

    // Each character is XOR-ed with a five-step repeating mask.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Each output string has the same length as its input, and the outputs keep the input
            // order; intern() makes a result share its instance with any equal string constant.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    public Base64FilterStream(OutputStream out, int options) {
        super(out);
        // Bit 8 of options turns on line breaks and bit 1 selects encoding. For example, options 9
        // encodes with breaks using 3-byte groups, and options 0 decodes using 4-byte groups.
        breakLines = (options & 8) != 0;
        encode = (options & 1) != 0;
        bufferSize = encode ? 3 : 4;
        buffer = new byte[bufferSize];
        position = 0;
        lineLength = 0;
        suspended = false;
        // Both codec calls reuse this single 4-byte array for every group, so each result is
        // written out before the next group is processed.
        outBuffer = new byte[4];
        this.options = options;
        decodabet = Base64Codec.getDecodeTable(options);
    }

    @Override
    public void write(int theByte) throws IOException {

        // While suspended, bytes skip all buffering and go straight to the wrapped stream.
        if (suspended) {
            out.write(theByte);
            return;
        }

        if (encode) {

            buffer[position++] = (byte) theByte;
            if (position < bufferSize) return;

            out.write(Base64Codec.encodeChunk(outBuffer, buffer, bufferSize, options));
            // Each full group adds 4 to lineLength, so with breaks on, a newline follows the 19th
            // group (19 × 4 = 76 characters) and the count restarts.
            lineLength += 4;
            if (breakLines && lineLength >= 76) {
                out.write('\n');
                lineLength = 0;
            }

            position = 0;

        } else {

            // Masking with 0x7f keeps the table index within 0..127, so a byte above 127 is
            // classified by its low seven bits.
            if (decodabet[theByte & 0x7f] > Base64Codec.WHITE_SPACE) {

                buffer[position++] = (byte) theByte;
                if (position < bufferSize) return;

                int len = Base64Codec.decodeChunk(buffer, 0, outBuffer, 0, options);
                // Only the len bytes that decodeChunk reports are written, so one group can
                // produce fewer than four output bytes.
                out.write(outBuffer, 0, len);

                position = 0;

            } else {
                if (decodabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) {
                    throw new IOException(ERRORS[0]);
                }
            }
        }
    }

    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {

        if (suspended) {
            out.write(theBytes, off, len);
            return;
        }

        // Each byte goes through write(int), so grouping, line breaks and decode checks apply one
        // byte at a time.
        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
        }
    }

    public void flushBuffer() throws IOException {
        // Does nothing when position is 0. In encode mode a partial group of 1 or 2 bytes is
        // encoded with its real count. In decode mode any leftover bytes mean the input did not
        // end on a 4-byte boundary, so it throws.
        if (position > 0) {
            if (encode) {
                out.write(Base64Codec.encodeChunk(outBuffer, buffer, position, options));
                position = 0;
            } else {
                throw new IOException(ERRORS[1]);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // super.close runs in finally, so the wrapped stream is closed even when flushing throws;
        // buffer and out are cleared only if both steps succeed.
        try {
            flushBuffer();
        } finally {
            super.close();
        }
        buffer = null;
        out = null;
    }

    /**
     * Number of bytes held in buffer; between calls it stays below bufferSize.
     */
    private int position;
    private byte[] buffer;
    private int bufferSize;
    private boolean breakLines;
    private boolean encode;
    /**
     * Characters written since the last newline; only the encode branch of write(int) counts them.
     */
    private int lineLength;
    private boolean suspended;
    private byte[] decodabet;
    private byte[] outBuffer;
    private int options;
}
