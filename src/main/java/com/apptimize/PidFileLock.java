/*
 * A process lock backed by a file. acquire opens the file for writing, takes an exclusive channel
 * lock and writes the current process id. release closes the stream, which drops the lock. The
 * open stream is the only state linking the two calls, so release has effect only after a
 * successful acquire.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PidFileLock extends ProcessLock {
    private File pidFile;
    private FileOutputStream outputStream;

    public PidFileLock(File file) {
        this.pidFile = file;
    }

    @Override
    public void acquire() {
        try {
            // FileOutputStream truncates the file, so any earlier id is replaced.
            this.outputStream = new FileOutputStream(this.pidFile);
            // FileChannel.lock blocks until no other process holds a lock on the file.
            this.outputStream.getChannel().lock();
            // The writer is flushed but not closed, because closing it would close the stream and
            // release the lock.
            OutputStreamWriter writer = new OutputStreamWriter(this.outputStream);
            writer.write(String.valueOf(android.os.Process.myPid()));
            writer.flush();
        } catch (Throwable th) {
            // Failures such as IOException are rethrown unchecked so that acquire can keep a
            // signature without a throws clause.
            throw PidFileLock.<RuntimeException>sneakyThrow(th);
        }
    }

    @Override
    public void release() throws IOException {
        // A release without a held stream only logs an error.
        if (this.outputStream == null) {
            AppLog.error(TAG, missingStreamMessage);
            return;
        }
        this.outputStream.close();
        // Clearing the field makes a second release log an error rather than close the stream
        // again.
        this.outputStream = null;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // The message is decoded by XORing each character with one of five keys chosen by position
        // modulo 5.
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        } while (++i < chars.length);
        missingStreamMessage = new String(chars).intern();
    }
    private static final String missingStreamMessage;
}
