package com.apptimize;

import android.util.Log;

/**
 * Represents a logger that writes to logcat. Assuming Config.DEBUG is not true, it takes a LogLevel
 * value that specifies the lowest priority logcat level allowed for logging.
 */
public class AppLog {
    private final static String[] messages;
    static {
        // Each entry is XOR-masked with a repeating five-value key.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] buf = encoded[index].toCharArray();
            for (int i = 0; i < buf.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 43;
                }
                buf[i] = (char) (buf[i] ^ mask);
            }
            messages[index] = new String(buf).intern();
        }
    }

    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;

    public static int version;

    /**
     * Sets the minimum log level. Outside of Config.DEBUG, messages below this level are not
     * written to logcat.
     * @param level The minimum log level below which messages are ignored.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        logLevel = level;
    }

    private static Throwable trimStackTrace(Throwable e) {
        if (e == null)
            return null;

        Throwable replacement = new Throwable(e.getMessage(), trimStackTrace(e.getCause()));
        if (e.getStackTrace().length == 0) {
            replacement.setStackTrace(new StackTraceElement[] {});
        } else {
            replacement.setStackTrace(new StackTraceElement[] { e.getStackTrace()[0]});
        }

        return  replacement;
    }

    public static String stackTraceToString(Throwable e) {
        return Log.getStackTraceString(e);
    }


    /*** Non-forced logging calls
     * These calls do nothing unless Config.DEBUG is set. When it is set, the message is passed
     * to RemoteLogger and written to logcat.
     */

    /**
     * Logs a string at INFO level.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void info(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    /**
     * Logs a Throwable at INFO level and logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void info(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, t);
    }

    /**
     * Logs a string at VERBOSE level.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void verbose(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    /**
     * Logs a string at WARNING level.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void warning(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    /**
     * Logs a Throwable at WARNING level and logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void warning(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, t);
    }

    /**
     * Logs a string at ERROR level.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void error(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    /**
     * Logs a Throwable at ERROR level and logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void error(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, t);
    }

    /**
     * Logs a string at DEBUG level.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void debug(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    /**
     * Logs a Throwable at DEBUG level and logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void debug(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, t);
    }

    /*** Forced logging calls
     * These calls are always passed to RemoteLogger and written to logcat. If Config.DEBUG is
     * not set, the tag is replaced with a fixed one.
     */

    /**
     * Logs a string at INFO level even if Config.DEBUG is not set.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void infoForced(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    /**
     * Logs a string at ERROR level even if Config.DEBUG is not set.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void errorForced(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    /**
     * Logs a Throwable at ERROR level even if Config.DEBUG is not set, and logs the stack trace
     * as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void errorForced(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, t);
    }

    /**
     * Logs a string at DEBUG level even if Config.DEBUG is not set.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void debugForced(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    /**
     * Logs a Throwable at INFO level even if Config.DEBUG is not set, and logs the stack trace
     * as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void infoForced(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, t);
    }

    /**
     * Logs a string at VERBOSE level even if Config.DEBUG is not set.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void verboseForced(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    /**
     * Logs a string at WARNING level even if Config.DEBUG is not set.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void warningForced(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    /**
     * Logs a Throwable at WARNING level even if Config.DEBUG is not set, and logs the stack trace
     * as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void warningForced(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, t);
    }

    /*** Debug-only logging calls
     * These calls are never passed to RemoteLogger. If Config.DEBUG is false, these calls do
     * nothing.
     */

    /**
     * Logs a string at INFO level if Config.DEBUG is true and does nothing otherwise.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void infoLocal(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    /**
     * Logs a string at ERROR level if Config.DEBUG is true and does nothing otherwise.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void errorLocal(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    /**
     * Logs a Throwable at ERROR level if Config.DEBUG is true and does nothing otherwise.
     * Logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void errorLocal(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, t);
    }

    /**
     * Logs a string at DEBUG level if Config.DEBUG is true and does nothing otherwise.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void debugLocal(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    /**
     * Logs a Throwable at DEBUG level if Config.DEBUG is true and does nothing otherwise.
     * Logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void debugLocal(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, t);
    }

    /**
     * Logs a Throwable at INFO level if Config.DEBUG is true and does nothing otherwise.
     * Logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void infoLocal(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, t);
    }

    /**
     * Logs a string at WARNING level if Config.DEBUG is true and does nothing otherwise.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void warningLocal(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    /**
     * Logs a Throwable at WARNING level if Config.DEBUG is true and does nothing otherwise.
     * Logs the stack trace as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void warningLocal(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, t);
    }

    /*** Both-location logging
     * These calls are always written to logcat, regardless of Config.DEBUG, and are never
     * passed to RemoteLogger.
     */

    /**
     * Logs a string at DEBUG level regardless of Config.DEBUG.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void debugBoth(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    /**
     * Logs a string at ERROR level regardless of Config.DEBUG.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void errorBoth(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    /**
     * Logs a Throwable at ERROR level regardless of Config.DEBUG and logs the stack trace
     * as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void errorBoth(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, t);
    }

    /**
     * Logs a string at INFO level regardless of Config.DEBUG.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void infoBoth(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    /**
     * Logs a string at VERBOSE level regardless of Config.DEBUG.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void verboseBoth(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    /**
     * Logs a string at WARNING level regardless of Config.DEBUG.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     */
    public static void warningBoth(String tag, String message) {
        AppLog.logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    /**
     * Logs a Throwable at WARNING level regardless of Config.DEBUG and logs the stack trace
     * as well.
     * @param tag The tag string passed to the log.
     * @param message The string to log.
     * @param t The Throwable object to print in the stack trace.
     */
    public static void warningBoth(String tag, String message, Throwable t) {
        AppLog.logThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, t);
    }

    private static void logMessage(ApptimizeOptions.LogLevel logType, boolean forceLog, boolean onlyLogLocally, String tag, String message) {
        if (!Config.DEBUG) {
            // Outside of debug, only forced calls are logged, and they use a fixed tag.
            if (!forceLog)
                return;
            tag = AppLog.messages[3];
        }

        if(!onlyLogLocally)
            RemoteLogger.log(logType.getTag(), tag, message, null);

        // Outside of debug, skip messages below the minimum log level.
        if (Config.DEBUG == false && (logLevel.ordinal() > logType.ordinal()))
            return;

        switch (logType) {
            case INFO:
                Log.i(tag, AppLog.messages[0] + message);
                break;
            case WARNING:
                Log.w(tag, AppLog.messages[4] + message);
                break;
            case ERROR:
                Log.e(tag, AppLog.messages[1] + message);
                break;
            case VERBOSE:
                Log.v(tag, AppLog.messages[5] + message);
                break;
            case DEBUG:
                Log.d(tag, AppLog.messages[2] + message);
                break;
        }
    }

    private static void logThrowable(ApptimizeOptions.LogLevel logType, boolean forceLog, boolean onlyLogLocally, String tag, String message, Throwable t) {
        if (!Config.DEBUG) {
            // Outside of debug, only forced calls are logged, and they use a fixed tag.
            if (!forceLog)
                return;
            tag = AppLog.messages[8];
        }

        if (MethodHookRegistry.isReentrant() && false == Config.DEBUG) {
            // Keep only the top stack frame of the throwable and each of its causes.
            t = trimStackTrace(t);
        }

        if(!onlyLogLocally)
            RemoteLogger.log(logType.getTag(), tag, message, t);

        // Outside of debug, skip messages below the minimum log level.
        if (Config.DEBUG == false && (logLevel.ordinal() > logType.ordinal()))
            return;

        switch (logType) {
            case INFO:
                Log.i(tag, AppLog.messages[10] + message, t);
                break;
            case WARNING:
                Log.w(tag, AppLog.messages[7] + message, t);
                break;
            case ERROR:
                Log.e(tag, AppLog.messages[9] + message, t);
                break;
            case VERBOSE:
                Log.v(tag, AppLog.messages[11] + message, t);
                break;
            case DEBUG:
                Log.d(tag, AppLog.messages[6] + message, t);
                break;
        }

    }
}
