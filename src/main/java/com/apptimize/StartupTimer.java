/*
 * Collects the start and end of app startup in one shared instance and reports them once both are
 * known. recordStart and recordEnd may come in either order. Each stores its values, sets its flag
 * and calls reportIfComplete, which sends a TIMING event built from this object and a mode label.
 * The flags are never cleared, so any record call after both are set sends another report.
 */
package com.apptimize;

class StartupTimer {
    private boolean startRecorded = false;
    /**
     * Tells whether recordStart ran on the main thread; the thread that calls recordEnd is not
     * recorded.
     */
    boolean onMainThread;
    long startMillis;
    Long processStartTime;
    Boolean foregrounded;
    Boolean fullStart;
    private boolean endRecorded = false;
    long endMillis;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    static final StartupTimer instance = new StartupTimer();

    private StartupTimer() {
    }

    // Removes the repeating five-value XOR mask from an encoded string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // There are only three cases, so positions 3 and 4 of each group of five both get key
            // 15 from the default branch.
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 125;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public synchronized void recordStart(long timeMillis, Long processStartTime, boolean foregrounded, boolean fullStart) {
        Monitor.log(strings[4] + timeMillis + strings[3] + foregrounded + strings[2] + fullStart);
        this.onMainThread = ContextHelper.isMainThread();
        this.startMillis = timeMillis;
        this.processStartTime = processStartTime;
        this.foregrounded = foregrounded;
        this.fullStart = fullStart;
        this.startRecorded = true;
        reportIfComplete();
    }

    public synchronized void recordEnd(long timeMillis) {
        Monitor.log(strings[0] + timeMillis + strings[1]);
        this.endMillis = timeMillis;
        this.endRecorded = true;
        reportIfComplete();
    }

    // Reports only once both the start and the end have been recorded
    private synchronized void reportIfComplete() {

        // Callers already hold this object's monitor, and Java monitors are reentrant, so this
        // call does not block.
        if (startRecorded && endRecorded) {
            String mode;
            if (TaskDispatcher.mode == Mode.BACKGROUND) {
              mode = strings[7];
            } else if (TaskDispatcher.mode == Mode.MAIN) {
              mode = strings[5];
            } else {
              // Any other mode, including null, gets strings[6].
              mode = strings[6];
            }

            // Apptimize.runtime must be set by the time the second record call arrives.
            Apptimize.runtime.getErrorReporter().recordEvent(ErrorCode.TIMING, new StartupReport(this, mode));
        }
    }
}
