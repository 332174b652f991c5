/*
 * Sends log calls to the EventLogger. Each call passes a fixed record name, the current session id
 * from SessionInfo, and a two-element array holding the alias and the arguments.
 */
package com.apptimize;

public class LogWrapper {

    static final String tag = LogWrapper.class.getSimpleName();
    private SessionInfo contextProvider;
    private EventLogger eventLogger;
    private static final String RECORD_NAME = decode("");

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // The key cycles by character position modulo 5, and the result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    LogWrapper(SessionInfo contextProvider, EventLogger eventLogger) {
        this.contextProvider = contextProvider;
        this.eventLogger = eventLogger;
    }

    public void log(String alias, Object... args) {
        // The session id is read at every call. The varargs array is nested as a single element,
        // not spread: log("a", 1, 2) sends {"a", [1, 2]}.
        eventLogger.invoke(RECORD_NAME, contextProvider.getSessionId(), new Object[]{alias, args});

    }

}
