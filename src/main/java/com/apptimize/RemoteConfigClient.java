/*
 * Performs HTTP requests for remote configuration, key sets and settings, sending each one through
 * the synchronized performRequest. That method opens the connection, sets headers from the app
 * info, API key, device id and optional etag, posts a body if there is one, and reports the
 * outcome to a ResultCallback. The public fetch methods and requestConnection differ only in the
 * StreamParser they build, which supplies the name, URL, etag, body and the parsing of a
 * successful response. The elapsed time and outcome of each request that reaches the network are
 * written to Monitor.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigClient
{
    /**
     * Decoded text looked up by fixed index for header names and values, request methods, the
     * response charset and log fragments.
     */
    private static final String[] strings;
    static final String TAG;
    private final AppInfo appInfo;
    /**
     * Supplies the clock used to time each request and the error reporter used when a posted body
     * is empty.
     */
    private final ConfigProvider clockProvider;
    /**
     * Checked first in performRequest; when it reports offline, no connection is opened.
     */
    private final ConnectivityChecker connectivity;
    final ClientSettings settings;
    final String apiKey;
    final Random random;
    public static int requestCounter;

    public RemoteConfigClient(final ClientSettings settings, final Random random, final AppInfo appInfo, final String apiKey, final ConfigProvider clockProvider, final ConnectivityChecker connectivity) {
        this.settings = settings;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.clockProvider = clockProvider;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream and parses it as one JSON object, using the charset name at index 34.
     * A parse failure is logged and returns null, while read errors propagate unchecked through
     * sneakyThrow.
     */
    JSONObject parseResponse(final InputStream inputStream) {
        try {
            try {
                return new JSONObject(new String(HashHelper.readBytes(inputStream), RemoteConfigClient.strings[34]));
            }
            catch (JSONException ex) {
                AppLog.debug(RemoteConfigClient.TAG, RemoteConfigClient.strings[35], ex);
                return null;
            }
        }
        catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Sets four headers on every request: one joining the app version and device id, one carrying
     * the API key, and two constant pairs. The header at index 7 is added only when value is
     * non-null, and performRequest passes the parser's etag as that value.
     */
    private void applyHeaders(final HttpURLConnection connection, final String value) {
        connection.setRequestProperty(RemoteConfigClient.strings[8], RemoteConfigClient.strings[1] + this.appInfo.version + RemoteConfigClient.strings[3] + DeviceIds.getDeviceId());
        connection.setRequestProperty(RemoteConfigClient.strings[6], this.apiKey);
        connection.setRequestProperty(RemoteConfigClient.strings[4], RemoteConfigClient.strings[2]);
        connection.setRequestProperty(RemoteConfigClient.strings[0], RemoteConfigClient.strings[5]);
        if (value != null) {
            connection.setRequestProperty(RemoteConfigClient.strings[7], value);
        }
    }

    /**
     * Synchronized, so requests on one client run one at a time on the calling thread. Each normal
     * path makes one callback call: onSuccess when offline, onCancel on 304, onConnected with the
     * parsed result on 200, and onResponse for any other code or for an IO failure.
     */
    private synchronized <T> void performRequest(final StreamParser<T> streamParser, final ResultCallback<T> resultCallback) {
        try {
            // Offline returns before timing starts, so no Monitor entry is written for this case.
            if (this.connectivity.isOffline()) {
                resultCallback.onSuccess();
                return;
            }
            // Start time shared by every Monitor entry below, each of which logs the elapsed time
            // since this point.
            final long start = this.clockProvider.getClock().nowMillis();
            AppLog.debug(RemoteConfigClient.TAG, RemoteConfigClient.strings[14] + streamParser.name + RemoteConfigClient.strings[15] + streamParser.url);
            HttpURLConnection openConnection = null;
            IOException failure = null;
            try {
                try {
                    openConnection = this.openConnection(new URL(streamParser.url));
                    this.applyHeaders(openConnection, streamParser.etag);
                    // The default method is set first; a non-null body switches to the method at
                    // index 33 and enables output, which must happen before getOutputStream is
                    // called.
                    openConnection.setRequestMethod(RemoteConfigClient.strings[26]);
                    if (streamParser.body != null) {
                        openConnection.setDoOutput(true);
                        openConnection.setRequestMethod(RemoteConfigClient.strings[33]);
                        openConnection.setRequestProperty(RemoteConfigClient.strings[30], RemoteConfigClient.strings[32]);
                        final DataOutputStream out = new DataOutputStream(openConnection.getOutputStream());
                        final byte[] bytes = HashHelper.toBytes(streamParser.body);
                        // An empty encoded body is still sent, but it is also reported to the
                        // error reporter.
                        if (bytes.length == 0) {
                            this.clockProvider.getErrorReporter().logEvent(ErrorCode.EMPTY_REQUEST_BODY);
                        }
                        out.write(bytes);
                        out.flush();
                        out.close();
                    }
                    final int responseCode = openConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        AppLog.debugForced(RemoteConfigClient.TAG, RemoteConfigClient.strings[31] + streamParser.name);
                        resultCallback.onCancel();
                    }
                    else if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The parser reads the body while the connection is open. The callback
                        // must finish with the connection before it returns, because the
                        // connection is disconnected right after.
                        resultCallback.onConnected(streamParser.parse(new BufferedInputStream(openConnection.getInputStream())), openConnection);
                    }
                    else {
                        AppLog.warningForced(RemoteConfigClient.TAG, RemoteConfigClient.strings[13] + streamParser.name + RemoteConfigClient.strings[22] + responseCode);
                        resultCallback.onResponse(openConnection);
                    }
                }
                catch (MalformedURLException ex) {
                    // Caught before IOException because it is a subclass; if URL construction
                    // fails, openConnection is still null and onResponse receives null.
                    AppLog.warning(RemoteConfigClient.TAG, RemoteConfigClient.strings[23] + streamParser.name + RemoteConfigClient.strings[16], ex);
                    resultCallback.onResponse(openConnection);
                    // Recorded so that, after disconnecting, the matching Monitor message can be
                    // chosen.
                    failure = ex;
                }
                catch (IOException ex) {
                    AppLog.warning(RemoteConfigClient.TAG, RemoteConfigClient.strings[27] + streamParser.name + RemoteConfigClient.strings[11], ex);
                    resultCallback.onResponse(openConnection);
                    failure = ex;
                }
            }
            catch (Throwable t) {
                if (openConnection != null) {
                    openConnection.disconnect();
                }
                Monitor.log(RemoteConfigClient.strings[25] + this.clockProvider.getClock().elapsedSince(start) + RemoteConfigClient.strings[29] + streamParser.name + RemoteConfigClient.strings[20] + streamParser.url);
                throw t;
            }
            if (openConnection != null) {
                openConnection.disconnect();
            }
            // Three outcomes are logged differently: a malformed URL, any other IO failure, or a
            // completed exchange, which covers 304, 200 and other status codes alike.
            if (failure instanceof MalformedURLException) {
                Monitor.log(RemoteConfigClient.strings[18] + this.clockProvider.getClock().elapsedSince(start) + RemoteConfigClient.strings[10] + streamParser.name + RemoteConfigClient.strings[17] + streamParser.url);
            }
            else if (failure != null) {
                Monitor.log(RemoteConfigClient.strings[9] + this.clockProvider.getClock().elapsedSince(start) + RemoteConfigClient.strings[24] + streamParser.name + RemoteConfigClient.strings[19] + streamParser.url);
            }
            else {
                Monitor.log(RemoteConfigClient.strings[21] + this.clockProvider.getClock().elapsedSince(start) + RemoteConfigClient.strings[12] + streamParser.name + RemoteConfigClient.strings[28] + streamParser.url);
            }
        }
        catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Tags the thread's traffic before opening. A checked IOException is rethrown unchecked, yet
     * it still reaches the IOException catch in performRequest at runtime.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            ContextHelper.tagThreadTraffic();
            return (HttpURLConnection)url.openConnection();
        }
        catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * performRequest runs synchronously, so the callback has set the reference, if it sets it at
     * all, before get is called. If nothing was stored, for example when offline, this returns
     * null.
     */
    public synchronized HttpURLConnection requestConnection(final String url, final String body) {
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<HttpURLConnection>();
        this.performRequest(new ConnectionRequest(this, url, body), new ConnectionCallback(this, connection));
        return connection.get();
    }

    /**
     * Like fetchConfig and fetchSettings, only the request object differs; the callback has run by
     * the time this method returns.
     */
    public synchronized void fetchKeys(final String url, final ResultCallback<Set<String>> resultCallback) {
        this.performRequest(new KeysRequest(this, url), resultCallback);
    }

    public synchronized void fetchConfig(final String urlPrefix, final String name, final ResultCallback<JSONObject> resultCallback) {
        this.performRequest(new StreamJsonRequest(this, urlPrefix, name), resultCallback);
    }

    public synchronized void fetchSettings(final String cacheKey, final String name, final ResultCallback<JSONObject> resultCallback) {
        this.performRequest(new FormattedJsonRequest(this, cacheKey, name), resultCallback);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the return type
        // exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // XOR-decodes one entry of the encoded string table.
    private static String decode(final String s) {
        // Each char is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters; interning lets equal results share one instance.
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final int n;
            switch (i % 5) {
                case 0: {
                    n = 69;
                    break;
                }
                case 1: {
                    n = 51;
                    break;
                }
                case 2: {
                    n = 68;
                    break;
                }
                case 3: {
                    n = 80;
                    break;
                }
                default: {
                    n = 127;
                    break;
                }
            }
            charArray[i] ^= (char)n;
        }
        return new String(charArray).intern();
    }
    
    static {
        // Decoded in order, so strings[i] comes from encoded[i]; encoded must not have more than
        // 36 entries, or the copy into c fails.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] c = new String[36];
        for (int n = 0; n < encoded.length; ++n) {
            c[n] = decode(encoded[n]);
        }
        strings = c;
        // The simple class name, used as the tag on every log call in this class.
        TAG = RemoteConfigClient.class.getSimpleName();
    }
}
