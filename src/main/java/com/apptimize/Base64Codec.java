/*
 * Provides the static Base64 tables and the four-character chunk conversions that
 * Base64FilterStream uses, plus a one-shot decode helper. Bit 16 of the options chooses the
 * URL-safe alphabet for both the encode alphabet and the decode table. Encoding turns 1 to 3 input
 * bytes into four characters, padding with '='; decoding reverses one full four-character group.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The Base64 format (RFC 4648): the per-chunk coding Base64FilterStream runs on.
 * Options: bit 1 encode, bit 8 break lines, bit 16 URL-safe alphabet.
 */
final class Base64Codec {
    private static final int URL_SAFE = 16;
    static final byte WHITE_SPACE = -5;
    private static final byte EQUALS_SIGN_ENC = -1;
    private static final byte INVALID = -9;
    private static final byte EQUALS_SIGN = (byte) '=';

    private static final byte[] STANDARD_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(Charset.forName("US-ASCII"));
    private static final byte[] URL_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes(Charset.forName("US-ASCII"));
    private static final byte[] STANDARD_DECODABET = decodabetOf(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODABET = decodabetOf(URL_SAFE_ALPHABET);

    private Base64Codec() {
    }

    /**
     * Builds a 128-entry table indexed by ASCII code. Each alphabet character maps to its 6-bit
     * value, whitespace maps to WHITE_SPACE, '=' maps to EQUALS_SIGN_ENC, and every other entry is
     * INVALID.
     */
    private static byte[] decodabetOf(byte[] alphabet) {
        byte[] table = new byte[128];
        Arrays.fill(table, INVALID);
        table[' '] = WHITE_SPACE;
        table['\t'] = WHITE_SPACE;
        table['\n'] = WHITE_SPACE;
        table['\r'] = WHITE_SPACE;
        table['\f'] = WHITE_SPACE;
        table['='] = EQUALS_SIGN_ENC;
        for (int i = 0; i < alphabet.length; i++) {
            // Alphabet entries are written last, so they overwrite the fill; for example 'A' maps
            // to 0 and '/' maps to 63 in the standard table.
            table[alphabet[i]] = (byte) i;
        }
        return table;
    }

    private static byte[] getAlphabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
    }

    /** Decode table: values above -5 are data (-1 is the padding sign), -5 is whitespace. */
    static byte[] getDecodeTable(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_DECODABET : STANDARD_DECODABET;
    }

    /** Encodes the first len (1 to 3) bytes of in into out4 and returns out4. */
    static byte[] encodeChunk(byte[] out4, byte[] in, int len, int options) {
        byte[] alphabet = getAlphabet(options);
        // Shifting each byte left by 24 and then right without sign drops the sign extension, so
        // byte 0xFF adds 0x00FF0000 and not a negative value. For input "Man" (0x4D 0x61 0x6E),
        // inBuff is 0x4D616E.
        int inBuff = (len > 0 ? ((in[0] << 24) >>> 8) : 0)
                | (len > 1 ? ((in[1] << 24) >>> 16) : 0)
                | (len > 2 ? ((in[2] << 24) >>> 24) : 0);
        // 0x4D616E splits into the 6-bit groups 19, 22, 5 and 46, which give "TWFu". With len 1
        // and input 'M', the output is "TQ==".
        out4[0] = alphabet[(inBuff >>> 18)];
        out4[1] = alphabet[(inBuff >>> 12) & 0x3f];
        out4[2] = len > 1 ? alphabet[(inBuff >>> 6) & 0x3f] : EQUALS_SIGN;
        out4[3] = len > 2 ? alphabet[(inBuff) & 0x3f] : EQUALS_SIGN;
        return out4;
    }

    /** Decodes the four characters at src[off] into dest[destOff] and returns the byte count (1 to 3). */
    static int decodeChunk(byte[] src, int off, byte[] dest, int destOff, int options) {
        byte[] decodabet = getDecodeTable(options);
        // Padding in the third slot means one byte of data: for "TQ==", 19<<18 | 16<<12 =
        // 0x4D0000, which yields the byte 0x4D.
        if (src[off + 2] == EQUALS_SIGN) {
            int outBuff = ((decodabet[src[off]] & 0xFF) << 18)
                    | ((decodabet[src[off + 1]] & 0xFF) << 12);
            dest[destOff] = (byte) (outBuff >>> 16);
            return 1;
        } else if (src[off + 3] == EQUALS_SIGN) {
            int outBuff = ((decodabet[src[off]] & 0xFF) << 18)
                    | ((decodabet[src[off + 1]] & 0xFF) << 12)
                    | ((decodabet[src[off + 2]] & 0xFF) << 6);
            dest[destOff] = (byte) (outBuff >>> 16);
            dest[destOff + 1] = (byte) (outBuff >>> 8);
            return 2;
        } else {
            int outBuff = ((decodabet[src[off]] & 0xFF) << 18)
                    | ((decodabet[src[off + 1]] & 0xFF) << 12)
                    | ((decodabet[src[off + 2]] & 0xFF) << 6)
                    | ((decodabet[src[off + 3]] & 0xFF));
            dest[destOff] = (byte) (outBuff >> 16);
            dest[destOff + 1] = (byte) (outBuff >> 8);
            dest[destOff + 2] = (byte) (outBuff);
            return 3;
        }
    }

    /** Decodes Base64 text (whitespace allowed). */
    static byte[] decode(String text) throws IOException {
        // Options 0 means decode with the standard alphabet; the output bytes are read only after
        // the stream has been closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64FilterStream stream = new Base64FilterStream(out, 0);
        stream.write(text.getBytes(Charset.forName("US-ASCII")));
        stream.close();
        return out.toByteArray();
    }
}
