/*
 * Tracks the owner's variant id on the active instance's event tracker, but only when the cache is
 * null or its verbose logWithLevel call returns false. If no instance is active, it logs an error
 * instead. The two log texts are decoded once when the class loads.
 */
package com.apptimize;

class VariantTrackingTask extends BaseTask {
    final VariantTrackingRequest owner;
    /**
     * Index 1 goes to logWithLevel, and index 0 is the error logged when no instance is active.
     */
    private static final String messages[] = {
            decode(""),
            decode("")
    };

    VariantTrackingTask(VariantTrackingRequest owner) {
        this.owner = owner;
    }

    // Decodes the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles every five characters, so indexes 1 and 6 both use 108.
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (Apptimize.cache == null || !Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            if (Apptimize.activeInstance == null) {
                AppLog.error(Apptimize.TAG, messages[0]);
            } else {
                Apptimize.activeInstance.getEventTracker().trackVariant(owner.variantId);
            }
        }
    }
}
