/*
 * Flushes the active instance's event tracker, but only when the cache is null or its verbose
 * logWithLevel call returns false. If no instance is active, it logs an error instead of flushing.
 * Both log texts are decoded once into a static array when the class loads.
 */
package com.apptimize;

class FlushEventsTask extends BaseTask {
    final FlushEventsRequest owner;
    /**
     * Index 0 is the text passed to logWithLevel, and index 1 is the error logged when no instance
     * is active.
     */
    private static final String messages[] = {
            decode(""),
            decode("")
    };

    FlushEventsTask(FlushEventsRequest owner) {
        this.owner = owner;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The masks repeat every five characters, so the character at index 7 uses 7 % 5 = 2,
            // which is mask 32.
            switch (i % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 30;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (Apptimize.cache == null || !Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[0])) {
            if (Apptimize.activeInstance == null) {
                AppLog.error(Apptimize.TAG, messages[1]);
            } else {
                Apptimize.activeInstance.getEventTracker().flush();
            }
        }
    }
}
