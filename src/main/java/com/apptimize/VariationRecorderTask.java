/*
 * Records the owner's variation method name under its experiment name in the shared
 * experimentVariationMethods map. It does this only when the cache is null or its verbose
 * logWithLevel call returns false. The log text is decoded once when the class loads.
 */
package com.apptimize;

class VariationRecorderTask extends BaseTask {
    final VariationRegistration owner;

    private static final String logMessage = decode("");

    VariationRecorderTask(VariationRegistration owner) {
        this.owner = owner;
    }

    // Decodes the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each character is XORed with one of five masks chosen by its index, so index 9 uses
            // 9 % 5 = 4, which is mask 35.
            switch (i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // When the cache is null, the log step is skipped and the entry is always recorded.
        if(Apptimize.cache == null || !Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logMessage)) {
            Apptimize.experimentVariationMethods.put(owner.experimentName, owner.variationMethodName);
        }
    }
}
