/*
 * Turns applied flag records into image URIs, loads the ones not yet cached, and keeps the loaded
 * images in memory as drawables. resolveUris sends every keyed record whose key is in knownKeys to
 * a converter bound to the shared ResultResolver, and the resolver's result is the URI list.
 * startLoading then increments the generation, marks uncached URIs as pending, and, depending on
 * the scheme, hands each one to the listener or the BitmapFetcher, or drops it. Bitmaps arrive
 * through onBitmapLoaded or onDataReceived and are cached. When the pending set empties for the
 * current generation, a BatchFlushTask is queued on the UI dispatcher; completions from an older
 * generation queue nothing.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements BitmapSource, Lifecycle
{
    static final String TAG;

    public static boolean interrupted;
    static boolean flag;
    final ConfigProvider configProvider;
    LogWrapper remote;
    final BitmapFetcher bitmapFetcher;
    /**
     * Maps URI to cached drawable; startLoading checks it to skip URIs it already holds.
     */
    Map<URI, Drawable> drawables;
    /**
     * Reverse map with weak keys, so a drawable nobody else references can be reclaimed without
     * this entry keeping it alive.
     */
    Map<Drawable, URI> drawableUris;
    final BitmapStorage storage;
    private final Context appContext;
    private final UiThreadRunner dispatcher;
    private Map<String, Converter<?, ?>> converters;
    private ResultResolver resolver;
    /**
     * URIs of the current generation that are not cached yet. When this set becomes empty,
     * onRequestFinished queues the batch flush.
     */
    private Set<URI> pendingUris;
    /**
     * Stores the generation at which each URI was handed to the listener. onDataReceived uses it
     * to report data that arrives later under that generation.
     */
    private Map<URI, Integer> requestIds;
    /**
     * Incremented by each startLoading call. A completion that carries a different value cannot
     * queue a flush.
     */
    private int generation;

    /**
     * Keyed by generation. startLoading clears the map and then registers only the current
     * generation's callback.
     */
    Map<Integer, List<BaseTask>> callbacks;
    ImageListener listener;
    EventLogger bridge;

    private static final Set<String> knownKeys;
    private static final String[] strings;

    static {
        // Strings are stored XOR-masked and unmasked once at class load.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] array = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            array[i] = decode(encoded[i]);
        }
        strings = array;
        TAG = ImageLoader.class.getSimpleName();
        // Only keys in this set get converters, so records with any other key are skipped during
        // resolution.
        knownKeys = Collections.unmodifiableSet(new KnownKeySet());
    }

    /**
     * The key cycles over five values by position, so characters 0 and 5 use the same key.
     * Applying the routine again restores the input, and intern makes equal results share one
     * instance.
     */
    private static String decode(String str)
    {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 32;
                    break;
                case 1: key = 124;
                    break;
                case 2: key = 84;
                    break;
                case 3: key = 30;
                    break;
                default: key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isKnownKey(String key)
    {
        return knownKeys.contains(key);
    }

    /**
     * A string that does not parse is logged and ignored; only a valid URI is touched in storage.
     */
    private void touchUri(String uri)
    {
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException ex) {
            AppLog.warningForced(TAG, strings[17], ex);
        }
        if (u != null) {
            storage.touch(u);
        }
    }

    /**
     * Starting a load clears the pending set and the callbacks of any load in progress, so a
     * single-URI load replaces the current request.
     */
    private void loadUri(String uri)
    {
        configProvider.getConfig().validate();
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException ex) {
            AppLog.warningForced(TAG, strings[7], ex);
        }
        if (u != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(u);
            startLoading(uris, new NoOpTask(this));
        }
    }

    /**
     * These Lifecycle hooks keep no state here: the checksum is always 0 and commit, load and save
     * do nothing.
     */
    @Override
    public long checksum()
    {
        return 0;
    }

    @Override
    public void commit()
    {
    }

    @Override
    public void load()
    {
    }

    @Override
    public void save()
    {
    }

    public ImageLoader(Context context, UiThreadRunner dispatcher,
                       ExecutorService executor,
                       ExecutorConfig config, ConfigProvider configProvider)
    {
        boolean stop = interrupted;
        drawables = new HashMap<URI, Drawable>();
        drawableUris = new WeakHashMap<Drawable, URI>();
        pendingUris = new HashSet<URI>();
        requestIds = new HashMap<URI, Integer>();
        callbacks = new ConcurrentHashMap<Integer, List<BaseTask>>();
        storage = new BitmapStorage(this, null);
        generation = 0;
        // The application context is kept because it lives as long as the app, instead of holding
        // whatever shorter-lived context was passed in.
        appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.configProvider = configProvider;
        try {
            // If either reflective lookup fails, the error is logged and construction continues.
            // remote is then left unassigned, and bridge is too if its own lookup failed.
            bridge = new LoggerBuilder(this)
                    .bind(strings[23], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(configProvider.getConfig());
            remote = new MethodInvoker(this)
                    .registerMethod(strings[24], ImageLoader.class.getDeclaredMethod("", String.class))
                    .createProxy(configProvider.getConfig());
        } catch (NoSuchMethodException ex) {
            AppLog.errorForced(TAG, strings[22], ex);
        }
        bitmapFetcher =
                new BitmapFetcher(new CacheListener(this, null), context, executor, config, storage);
        resolver = new ResultResolver(this, null);
        converters = new HashMap<String, Converter<?, ?>>();
        // Every converter is created with the same resolver, so all known keys add to one shared
        // result list.
        for (String key : knownKeys) {
            converters.put(key, ConverterFactory.create(resolver));
            if (stop) break;
        }
        if (BaseTask.mode == 0) {
            return;
        }
        interrupted = !stop;
    }

    public Resources getResources()
    {
        return appContext.getResources();
    }

    public void setListener(ImageListener listener)
    {
        this.listener = listener;
    }

    /**
     * The value is passed on only if its runtime type matches the converter's JSON type. Otherwise
     * a JSONException is raised with the value appended to its message.
     */
    private static <S, T> void deliverValue(Converter<S, T> converter, Object value)
            throws JSONException, ReflectiveThrowable
    {
        if (converter.getJsonType().isInstance(value)) {
            converter.fromJson(converter.getJsonType().cast(value));
            if (!interrupted) return;
        }
        throw new JSONException(strings[18] + value);
    }

    /**
     * The resolver is reset first, so the result holds only this call's URIs. Records that are not
     * KeyedRecord, or that have an unknown key, are skipped. The first JSON or reflective failure
     * ends the loop with a warning, and the URIs gathered up to that point are still returned.
     */
    private synchronized List<URI> resolveUris(List<DebugFlags> appliedFlags)
    {
        boolean stop = interrupted;
        List<JsonRecord> records = DebugFlags.collect(appliedFlags);

        resolver.reset();
        try {
            for (JsonRecord record : records) {
                if (record instanceof KeyedRecord) {
                    KeyedRecord keyed = (KeyedRecord) record;
                    if (converters.containsKey(keyed.getKey())) {
                        deliverValue(converters.get(keyed.getKey()), keyed.getValue());
                    }
                }
                if (stop) break;
            }
        } catch (JSONException ex) {
            AppLog.warningForced(TAG, strings[16], ex);
        } catch (ReflectiveThrowable ex) {
            AppLog.warningForced(TAG, strings[15], ex);
        }
        return resolver.result();
    }

    /**
     * If nothing resolves, the callback runs at once and the pending state of any load in progress
     * is left untouched.
     */
    public void requestBitmaps(List<DebugFlags> appliedFlags, final BaseTask callback)
    {
        List<URI> resolved = resolveUris(appliedFlags);
        if (resolved.isEmpty()) {
            callback.run();
            if (!interrupted) return;
        }
        startLoading(resolved, callback);
    }

    /**
     * For example, if two URIs are requested and both are already in drawables, nothing becomes
     * pending. The check after the loop then queues the flush immediately.
     */
    private synchronized void startLoading(List<URI> uris, final BaseTask callback)
    {
        boolean stop = interrupted;
        generation++;
        pendingUris.clear();
        callbacks.clear();
        for (URI uri : uris) {
            if (drawables.containsKey(uri) && !stop) continue;
            AppLog.debugForced(TAG, strings[14] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            // do-while(false) lets each scheme branch break out before the final warning. With no
            // listener set, a URI of the first scheme stays pending and no warning is logged.
            do {
                if (scheme.equals(strings[11])) {
                    if (listener == null) break;
                    requestIds.put(uri, generation);
                    listener.onLoadStart(uri);
                    if (!stop) break;
                }

                if (scheme.equals(strings[9]) || scheme.equals(strings[13])) {
                    bitmapFetcher.fetch(uri, generation);
                    if (!stop) break;
                }

                // This scheme is removed from pending right away. A URI with an unmatched scheme
                // is warned about but stays in pendingUris.
                if (scheme.equals(strings[10])) {
                    pendingUris.remove(uri);
                    if (!stop) break;
                }
                AppLog.warningForced(TAG, strings[12] + uri);
            } while (false);
            if (stop) break;
        }
        // The callback is registered only after every URI has been dispatched, and the pending set
        // is then checked at once.
        callbacks.put(generation, new ArrayList<BaseTask>());
        callbacks.get(generation).add(callback);
        onRequestFinished(generation);
    }

    /**
     * Runs when a request starts and after each bitmap loads. Only the current generation with
     * nothing pending queues the flush task and flushes storage's pending writes.
     */
    private synchronized void onRequestFinished(final int generation)
    {
        if (generation != this.generation) {
            return;
        }
        if (pendingUris.isEmpty()) {
            dispatcher.enqueue(new BatchFlushTask(this, generation));
            BitmapStorage.flushPending(storage);
        }
    }

    /**
     * Wraps the bitmap using the app's resources, touches storage, records the URI in both maps,
     * and removes it from pending.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap)
    {
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        storage.touch(uri);
        drawables.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int generation)
    {
        AppLog.infoForced(TAG, strings[0] + uri);
        cacheBitmap(uri, bitmap);
        onRequestFinished(generation);
    }

    /**
     * Input without the expected prefix raises an IOException. The text after the first
     * strings[19].length() characters is Base64-decoded.
     */
    private byte[] decodeDataUri(String uri) throws IOException
    {
        if (!uri.startsWith(strings[20])) {
            throw new IOException(strings[21] + uri);
        }
        return Base64Codec.decode(uri.substring(strings[19].length()));
    }

    public void onDataReceived(JSONObject data)
    {
        try {
            // The bytes go to storage before the request check, so data is kept even for URIs no
            // request is waiting on. Only URIs with a recorded generation are cached and reported;
            // the rest are logged. JSON, IO and URI failures are logged at info level and the
            // payload is dropped.
            byte[] bytes = decodeDataUri(data.getString(strings[3]));
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            URI uri = new URI(data.getString(strings[4]));
            storage.store(uri, bytes);
            if (requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bmp, requestIds.get(uri).intValue());
                if (!interrupted) return;
            }
            AppLog.infoForced(TAG, strings[6] + uri);
        } catch (JSONException ex) {
            AppLog.infoForced(TAG, strings[2], ex);
        } catch (IOException ex) {
            AppLog.infoForced(TAG, strings[5], ex);
        } catch (URISyntaxException ex) {
            AppLog.infoForced(TAG, strings[1], ex);
        }
    }

    @Override
    public void onSuccess(ConfigBase request, BaseTask onComplete)
    {
        requestBitmaps(request.collectDependencies(), onComplete);
    }

    /**
     * No new loads start on this path. Only bitmaps the fetcher already holds are cached, missing
     * ones are logged and skipped, and the callback runs after the loop whether or not any bitmap
     * was found.
     */
    @Override
    public void onFailure(ConfigBase request, BaseTask onComplete)
    {
        boolean stop = interrupted;
        for (URI uri : resolveUris(request.collectDependencies())) {
            Bitmap bitmap = bitmapFetcher.get(uri);
            if (bitmap == null) {
                AppLog.warningForced(TAG, String.format(strings[8], uri));
                if (!stop) continue;
            }
            cacheBitmap(uri, bitmap);
            if (stop) break;
        }
        onComplete.run();
    }

    public TaskHandler createTaskHandler()
    {
        return new DefaultTaskHandler(this, null);
    }

    /**
     * Returns false at the first resolved URI with no drawable. An empty resolution returns true.
     */
    public synchronized boolean isLoaded(List<DebugFlags> appliedFlags)
    {
        boolean stop = interrupted;
        for (URI uri : resolveUris(appliedFlags)) {
            if (!drawables.containsKey(uri)) {
                return false;
            }
            if (stop) break;
        }
        return true;
    }
}
