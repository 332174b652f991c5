/*
 * Static helpers that turn values into bytes or hashes in a stable form. toBytes and canonical
 * write maps as JSON with keys sorted, so equal contents give equal bytes however the map is
 * ordered. The hash and signatureOf methods build on that form, each adding its own digest or sort
 * order.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/**
 * Hashes and byte forms of the values the library compares or sends.
 */
final class HashHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HashHelper() {
    }

    /** SHA-256 of the string, as lowercase hex. */
    static String hash(String value) {
        try {
            // MessageDigest.getInstance throws NoSuchAlgorithmException only if the platform lacks
            // SHA-256.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, high nibble first; the mask undoes sign extension. For
                // example, byte 0xAB gives "a" then "b".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes of the collection's elements, in an order independent of the collection's own. */
    static byte[] hash(Collection<?> values) {
        // A null collection is treated as empty and gives the bytes of "[]".
        List<String> items = new ArrayList<String>();
        if (values != null) {
            for (Object value : values) {
                // Elements are compared by their string form, so 1 and "1" sort as equals.
                items.add(String.valueOf(value));
            }
        }
        // Sorting makes the result independent of order; for example, ["b", "a"] and ["a", "b"]
        // both give the bytes of ["a","b"]. Duplicates are kept.
        Collections.sort(items);
        return toBytes(items);
    }

    /** Checksum of the map's contents, independent of key order. */
    static long hash(Map<?, ?> map) {
        Adler32 checksum = new Adler32();
        // A null map gives no bytes, so the checksum keeps Adler32's starting value of 1.
        update(checksum, toBytes(map));
        return checksum.getValue();
    }

    /** UTF-8 bytes of the value's JSON form; maps are written with their keys sorted. */
    static byte[] toBytes(Object value) {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof byte[]) {
            // Returns the same array, not a copy.
            return (byte[]) value;
        }
        if (value instanceof String) {
            // Strings are encoded as they are, without JSON quotes, unlike strings nested in maps
            // or lists.
            return ((String) value).getBytes(UTF8);
        }
        // Other values go through canonical; for example, the Integer 5 becomes "5".
        return String.valueOf(canonical(value)).getBytes(UTF8);
    }

    static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads until end of stream; the stream is left open for the caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Hash of the given lists, each taken in its own order. */
    static String signatureOf(List<?>... lists) {
        JSONArray all = new JSONArray();
        for (List<?> list : lists) {
            // Unlike hash(Collection), list order counts here, and a null list becomes JSON null,
            // so it differs from an empty list.
            all.put(list == null ? JSONObject.NULL : canonical(list));
        }
        return hash(all.toString());
    }

    /** Checks that every argument can be sent to another process. */
    static void verify(Object[] args) {
        // A null array passes, and null elements pass too.
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName() + " is not Serializable");
            }
        }
    }

    private static Object canonical(Object value) {
        if (value instanceof Map) {
            // Keys become strings in a TreeMap so they are written in sorted order; keys with the
            // same string form keep only one value.
            Map<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Recurses, so nested maps are sorted as well.
                sorted.put(String.valueOf(entry.getKey()), canonical(entry.getValue()));
            }
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // Some values, such as non-finite doubles, make JSONObject.put throw
                    // JSONException; that is rethrown unchecked.
                    throw new IllegalArgumentException(e);
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Collection elements keep their iteration order here.
                json.put(canonical(item));
            }
            return json;
        }
        // Null becomes JSONObject.NULL so it is written as JSON null.
        return value == null ? JSONObject.NULL : value;
    }
}
