/*
 * Appends debug records as indented JSON to a file in the app's files directory, but only while
 * Config.fileLogging is on and enable has been called. All state is static: init supplies the
 * config provider and context, the log helpers build a JSON object holding a value or a stack
 * trace, and write turns that object into numbered lines. The writer opens lazily on the first
 * write and is closed by disable, after which the next write reopens the same file in append mode.
 * Write and disable are synchronized, so the lines of one object stay together even when several
 * threads log.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger {
    /**
     * Key for the XOR pass in the static block below, applied cyclically by character position.
     */
    private static final int[] KEY = {0x77, 0x0e, 0x6b, 0x79, 0x1f};

    private static final String[] STRINGS;
    static {
        String[] encoded = new String[] {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };

        { // decrypt
            // Every entry is replaced in place before STRINGS is assigned, so later code only ever
            // sees the transformed text.
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Character i is XORed with KEY[i % 5], so characters 0 and 5 both use KEY[0].
                    chars[i] ^= KEY[i % KEY.length];
                }
                encoded[index] = new String(chars).intern();
            }
        }
        STRINGS = encoded;
    }

    private static final String TAG = FileLogger.class.getSimpleName();
    /**
     * Set only by init when file logging is on; write reads the session id from it each time it
     * opens the file.
     */
    private static ConfigProvider settings = null;
    /**
     * Must be non-null for write to do anything, so any write before init is dropped silently.
     */
    private static Context context = null;
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    /**
     * Running line number across every object written in this process; nothing resets it, not even
     * disable.
     */
    private static int lineCount = 0;
    /**
     * Captured each time the writer is opened, so it can change after a disable and a later
     * reopen.
     */
    private static int sessionId = 0;

    public static void init(ConfigProvider configProvider, Context appContext) {
        // With file logging off nothing is stored, so context stays null and write never opens a
        // file.
        if (Config.fileLogging) {
            settings = configProvider;
            context = appContext;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static synchronized void disable() {
        // The final stack trace is logged while enabled is still true; swapping these two steps
        // would drop it.
        logStackTrace(STRINGS[0]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            } finally {
                // Clearing the writer even when close fails lets the next write reopen the file
                // instead of using a closed stream.
                writer = null;
            }
        }
    }

    public static void logField(String field, Object data) {
        if (Config.fileLogging && enabled) {
            String callstack;
            // A null value is replaced by a fixed placeholder so toString is never called on null.
            if (data == null) {
                callstack = STRINGS[4];
            } else {
                callstack = data.toString();
            }

            // A value containing either marker string is skipped entirely and nothing is written.
            if (callstack.contains(STRINGS[5]) || callstack.contains(STRINGS[6])) {
                return;
            }

            try {
                JSONObject obj = new JSONObject().put(field, callstack);
                write("", obj);
            } catch (JSONException e) {
                // If building the object fails, an empty object is still written so the call
                // leaves a record in the file.
                JSONObject obj = new JSONObject();
                write("", obj);
            }
        }
    }

    public static void logFieldWithStack(String field, Object data) {
        if (Config.fileLogging && enabled) {
            String fieldStr;
            if (data == null) {
                fieldStr = STRINGS[11];
            } else {
                fieldStr = data.toString();
            }

            if (fieldStr.contains(STRINGS[9])) {
                return;
            }

            try {
                // The current thread's stack trace is stored under a second key beside the value.
                JSONObject obj = new JSONObject().put(field, fieldStr)
                        .put(STRINGS[10], Arrays.toString(Thread.currentThread().getStackTrace()));
                write("", obj);
            } catch (JSONException e) {
                JSONObject obj = new JSONObject();
                write("", obj);
            }
        }
    }

    public static void logStackTrace(String reason) {
        try {
            if (Config.fileLogging && enabled) {
                JSONObject obj = new JSONObject().put(STRINGS[7], reason).put(STRINGS[8], Arrays.toString(Thread.currentThread().getStackTrace()));
                write("", obj);
            }
        } catch (JSONException e) {
            JSONObject obj = new JSONObject();
            write("", obj);
        }
    }

    public static void logList(String name, List<DebugFlags> list) {
        int version = AppLog.version;
        try {
            if (Config.fileLogging && enabled) {
                JSONArray array = new JSONArray();
                for (DebugFlags item : list) {
                    array.put(item.toJson());
                    if (version != 0)
                        break;
                }
                // The record holds the name, the caller's stack trace and the JSON collected from
                // the flags.
                JSONObject obj = new JSONObject().put(STRINGS[1], name).put(STRINGS[2], Arrays.toString(Thread.currentThread().getStackTrace())).put(STRINGS[3], array);
                write("", obj);
            }
        } catch (JSONException e) {
            JSONObject obj = new JSONObject();
            write("", obj);
        }
    }

    public static synchronized void write(String key, JSONObject data) {
        if (Config.fileLogging && enabled && context != null) {
            // The first write after start or after disable opens the log file; until that
            // succeeds, every write is dropped.
            if (writer == null) {
                try {
                    AppLog.infoLocal(TAG, STRINGS[16] + context.getFilesDir().getAbsolutePath());
                    File debugFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[21]);
                    // Opened in append mode, so records from earlier runs and sessions stay in the
                    // file.
                    writer = new OutputStreamWriter(new FileOutputStream(debugFile, true), STRINGS[22]);
                    System.out.println(STRINGS[13] + writer + STRINGS[12] + debugFile);
                    sessionId = settings.getSession().getSessionId();
                    // This nested call re-enters write on the same thread, which the synchronized
                    // lock allows; because writer is now set it goes straight to output, making
                    // the session record the first one after each open.
                    logStackTrace(STRINGS[20] + sessionId);
                } catch (Exception e) {
                    AppLog.infoLocal(TAG, STRINGS[15], e);
                }
            }

            if (writer != null) {
                try {
                    // toString(4) pretty-prints with a four-space indent, so one object usually
                    // spans several lines.
                    String jsonStr = data.toString(4);
                    String[] lines = jsonStr.split(STRINGS[14]);
                    for (int i = 0; i < lines.length; i++) {
                        // Each line starts with the key, the session id and the running count,
                        // then a separator; with session 3 and 10 lines already written, the next
                        // line carries 3 then 10, and the count becomes 11.
                        String line = "" + key + sessionId + "" + lineCount + STRINGS[17] + lines[i];
                        ++lineCount;
                        // Write errors are swallowed line by line, so one failure does not abort
                        // the rest of the object.
                        if (writer != null) {
                            try {
                                writer.write(line + "\n");
                            } catch (Exception e1) {
                            }
                        }
                    }
                    try {
                        // Flushing after every object keeps the file current if the process dies,
                        // at the cost of one flush per record.
                        writer.flush();
                    } catch (Exception e1) {
                    }
                } catch (JSONException e) {
                    AppLog.infoLocal(TAG, STRINGS[19] + key + STRINGS[18] + data, e);
                }
            }
        }
    }
}
