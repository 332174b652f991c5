/*
 * Writes a string as UTF-8 to this process's cache path, replacing any earlier content, and
 * reports success or failure.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where a crash of the SDK is written, for the next start to find (this process's cache entry).
 */
final class CacheStore {
    private final File file;

    private CacheStore(File file) {
        this.file = file;
    }

    static CacheStore create(Context context) {
        return new CacheStore(new File(Apptimize.cache.getProcessCachePath(context)));
    }

    /**
     * Synchronized so that two writes from this process don't interleave in the file.
     */
    synchronized boolean write(String data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UnsupportedEncodingException is an IOException, so an encoding failure also ends in
            // false.
            out.write(data.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
