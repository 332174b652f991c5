package com.apptimize;

class StartupTimer {
    private boolean startRecorded = false;
    private boolean sampled;
    private long startMillis;
    private Long startId;
    private Boolean firstFlag;
    private Boolean secondFlag;
    private boolean endRecorded = false;
    private long endMillis;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    private StartupTimer() {
    }

    // Removes the repeating five-value XOR mask from an encoded string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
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
        this.sampled = ApptimizeUtils.isMainThread();
        this.startMillis = timeMillis;
        this.startId = processStartTime;
        this.firstFlag = foregrounded;
        this.secondFlag = fullStart;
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

        if (startRecorded && endRecorded) {
            String mode;
            if (TaskDispatcher.mode == Mode.BACKGROUND) {
              mode = strings[7];
            } else if (TaskDispatcher.mode == Mode.MAIN) {
              mode = strings[5];
            } else {
              mode = strings[6];
            }

            Apptimize.valueBinding.getReporter().report(ErrorCode.TIMING, new StartupReport(this, mode));
        }
    }
}
