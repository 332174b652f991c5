/*
 * Deletes files in the bitmap cache directory whose names are not the cache key of any URI in the
 * given set. It first maps each URI to its key through the fetcher, then lists the directory with
 * StrictMode disk writes allowed, and restores the previous thread policy in finally even if
 * listing or deleting throws.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class CacheCleanupTask extends BaseTask {

    final Set neededUris;
    final BitmapFetcher fetcher;

    CacheCleanupTask(BitmapFetcher fetcher, Set neededUris) {
        this.fetcher = fetcher;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // Sampled once at the start: if ImageLoader.interrupted is set, each loop below stops
        // after its first element.
        boolean stop = ImageLoader.interrupted;
        Set neededKeys = new HashSet();
        for (Iterator iterator = neededUris.iterator(); iterator.hasNext(); ) {
            URI uri = (URI) iterator.next();
            neededKeys.add(fetcher.keyFor(uri));
            if (stop) {
                break;
            }
        }

        android.os.StrictMode.ThreadPolicy threadpolicy = android.os.StrictMode.allowThreadDiskWrites();

        try {
            File cachedFiles[] = BitmapFetcher.cacheDirectory(fetcher.context).listFiles();
            int i = cachedFiles.length;
            int j = 0;
            while (j < i) {
                File file = cachedFiles[j];
                if (!neededKeys.contains(file.getName()))
                    file.delete();
                if (stop) {
                    break;
                }
                j++;
            }
        } finally {
            android.os.StrictMode.setThreadPolicy(threadpolicy);
        }
    }

}
