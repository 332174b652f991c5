/*
 * Writes downloaded image bytes to the cache file the fetcher names and records each URI as in
 * use. flushPending copies that set under the lock and passes the copy to a CacheCleanupTask on
 * the fetcher's executor.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

// Writes images to the disk cache and keeps the set of images in use, so
// that the cache files of the others can be removed.
class BitmapStorage {
    static final String TAG = BitmapStorage.class.getSimpleName();

    final ImageLoader owner;
    private final Set<URI> needed = new HashSet<URI>();

    BitmapStorage(ImageLoader owner, Object access) {
        this.owner = owner;
    }

    /**
     * Synchronized because flushPending copies the set under the same monitor.
     */
    synchronized void touch(URI uri) {
        needed.add(uri);
    }

    void store(URI uri, byte[] bytes) {
        // The URI is marked in use before the write, so it stays counted even when writing fails.
        touch(uri);
        File file = owner.bitmapFetcher.cacheFile(uri);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            AppLog.warning(TAG, "Could not cache image " + uri, ex);
            // A failed write can leave a partial file behind, so the file is removed.
            file.delete();
        }
    }

    // Schedules the removal of the cache files of images not in use.
    static void flushPending(BitmapStorage storage) {
        Set<URI> inUse;
        synchronized (storage) {
            // The copy is taken under the lock, so the cleanup task works on a snapshot while
            // touch keeps adding.
            inUse = new HashSet<URI>(storage.needed);
        }
        BitmapFetcher fetcher = storage.owner.bitmapFetcher;
        fetcher.execute(new CacheCleanupTask(fetcher, inUse));
    }
}
