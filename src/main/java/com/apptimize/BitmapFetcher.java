/*
 * Loads images on a background executor and hands each one to a CacheListener with the generation
 * it was asked for. fetch queues an UploadBatchTask; processBatch first tries the disk cache under
 * a hash of the URI, and otherwise reads the bytes from an http(s), file or data URI, decodes them
 * and stores them. On any I/O or decode failure the listener is never called, and the failure is
 * only logged.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

// Loads images from http(s), file and data URIs on a background executor,
// keeping a copy of each in the disk cache.
class BitmapFetcher {
    static final String TAG = BitmapFetcher.class.getSimpleName();
    private static final String CACHE_DIRECTORY = "apptimize_images";

    final CacheListener listener;
    final Context context;
    private final ExecutorService executor;
    private final ExecutorConfig config;
    private final BitmapStorage storage;

    BitmapFetcher(CacheListener listener, Context context, ExecutorService executor,
                  ExecutorConfig config, BitmapStorage storage) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
        this.config = config;
        this.storage = storage;
    }

    static File cacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIRECTORY);
        // Called on every cache lookup, so the directory is recreated if it has been deleted; the
        // mkdirs result is not checked.
        dir.mkdirs();
        return dir;
    }

    // The name of the cache file of an image.
    String keyFor(URI uri) {
        // The same URI string always gives the same hash, so the file written for an image is
        // found again on the next request.
        return HashHelper.hash(uri.toString());
    }

    File cacheFile(URI uri) {
        return new File(cacheDirectory(context), keyFor(uri));
    }

    void execute(BaseTask task) {
        executor.execute(task);
    }

    void fetch(URI uri, int generation) {
        execute(new UploadBatchTask(this, uri, generation));
    }

    // The image from the disk cache, or null if it is not there.
    Bitmap get(URI uri) {
        File file = cacheFile(uri);
        // Checks for a regular file only; if the file exists but does not decode, BitmapFactory
        // returns null and processBatch goes on to load the image again.
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    void processBatch(URI uri, int generation) {
        Bitmap bitmap = get(uri);
        if (bitmap == null) {
            try {
                byte[] bytes = read(uri);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that BitmapFactory cannot decode count as a failure, so they are neither
                // stored nor passed to the listener.
                if (bitmap == null) {
                    throw new IOException("Not an image: " + uri);
                }
                // Only successfully decoded bytes reach storage, and they are stored as raw bytes,
                // not as the decoded bitmap.
                storage.store(uri, bytes);
            } catch (IOException ex) {
                AppLog.warning(TAG, "Could not load image " + uri, ex);
                return;
            }
        }
        // The generation is passed through unchanged, which lets the listener tell which request
        // this result answers.
        listener.onLoaded(uri, bitmap, generation);
    }

    private byte[] read(URI uri) throws IOException {
        String scheme = uri.getScheme();
        if ("data".equals(scheme)) {
            String part = uri.getSchemeSpecificPart();
            // Within "data:<header>,<payload>", the comma separates the header from the payload;
            // with no comma the URI is rejected.
            int comma = part.indexOf(',');
            if (comma < 0) {
                throw new IOException("Malformed data URI: " + uri);
            }
            String payload = part.substring(comma + 1);
            // A header that ends in ";base64" means the payload is Base64-decoded; any other
            // header means its UTF-8 bytes are returned as they are.
            if (part.substring(0, comma).endsWith(";base64")) {
                return Base64Codec.decode(payload);
            }
            return payload.getBytes("UTF-8");
        }
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 304 / 100 = 3 is rejected, while 204 / 100 = 2
            // is accepted.
            if (status / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + uri);
            }
            in = connection.getInputStream();
        } else if ("file".equals(scheme)) {
            in = new FileInputStream(new File(uri));
        } else {
            throw new IOException("Unsupported image URI: " + uri);
        }
        // The finally block closes the stream whether reading succeeds or throws.
        try {
            return HashHelper.readBytes(in);
        } finally {
            in.close();
        }
    }
}
