/*
 * Blocks the dispatching thread until the shared metadata latch opens or a bounded timeout passes.
 * It then logs how long the whole wait took, measured from the start time captured by
 * WaitForMetadataTask. It waits only when the runtime settings ask for it and the options supply a
 * timeout, and a null timeout skips the await. The control flag is read once, so every later check
 * uses the same value.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetadataWaitTask extends BaseTask {
    final long waitForMetadataStart;
    final WaitForMetadataTask owner;
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    MetadataWaitTask(WaitForMetadataTask owner, long waitForMetadataStart) {
        this.owner = owner;
        this.waitForMetadataStart = waitForMetadataStart;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // Taken as a local copy, so the checks after the await see one consistent value even if
        // the static field changes in the meantime.
        final int flag = Apptimize.controlFlag;
        // Also reached after waiting when the latch is still open and the flag is set
        boolean warnIfNotWaiting = true;
        if (Apptimize.runtime.getSettings().shouldWaitForMetadata()) {
            try {
                Long timeout = this.owner.options.getUpdateMetaDataTimeout();
                if (timeout == null) {
                    AppLog.verbose(Apptimize.TAG, messages[4]);
                } else {
                    // Out-of-range timeouts are clamped, so 0, a negative value or 8000 all become
                    // 5000 ms, while 3000 is kept as is.
                    if (timeout <= 0 || timeout > 5000) {
                        AppLog.warning(Apptimize.TAG, messages[3] + timeout + messages[2] + 5000L + "");
                        timeout = 5000L;
                    }
                    AppLog.verbose(Apptimize.TAG, messages[5] + timeout + messages[6] + Apptimize.runtime.getClock().currentTimestamp());
                    Apptimize.metadataLatch.await(timeout, TimeUnit.MILLISECONDS);
                    AppLog.verbose(Apptimize.TAG, messages[7] + Apptimize.runtime.getClock().currentTimestamp());
                    if (flag != 0) {
                        AppLog.verbose(Apptimize.TAG, messages[4]);
                    }
                }
            }
            catch (InterruptedException ex) {
                // Restores the interrupt status that the interrupted await cleared, so code
                // further up the stack can still see the interruption.
                Thread.currentThread().interrupt();
                AppLog.error(Apptimize.TAG, messages[9], ex);
            }
            warnIfNotWaiting = false;
            // A latch that is still open here means metadata did not arrive within the wait, so
            // the owner's reason is logged as an error.
            if (Apptimize.metadataLatch.getCount() > 0) {
                AppLog.error(Apptimize.TAG, this.owner.reason.getMessage());
                warnIfNotWaiting = flag != 0;
            }
        }
        if (warnIfNotWaiting && this.owner.options.getUpdateMetaDataTimeout() != null && Apptimize.metadataLatch.getCount() > 0) {
            AppLog.debug(Apptimize.TAG, messages[1]);
        }
        // The elapsed time counts from the timestamp taken when WaitForMetadataTask ran, so it
        // includes any delay before this task started.
        Monitor.log(messages[8] + Apptimize.runtime.getClock().elapsedSince(this.waitForMetadataStart) + messages[0]);
    }
}
