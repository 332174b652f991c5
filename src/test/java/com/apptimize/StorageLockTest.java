/*
 * Tests storage locking and reading. PidFileLock must hold an exclusive file lock with the current
 * pid written in the file until it is released. Storage reads must fall back to their defaults
 * when the lock cannot be taken. ExactDataInputStream must keep reading across short reads until
 * it has all the bytes it was asked for.
 */
package com.apptimize;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StorageLockTest {
    @Test
    public void theFileLockIsHeldWithThePidUntilReleased() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lock");
        PidFileLock lock = new PidFileLock(file);
        // In one JVM a second tryLock on a file already locked throws OverlappingFileLockException
        // instead of returning null, which shows the lock is held.
        lock.acquire();
        RandomAccessFile other = new RandomAccessFile(file, "rw");
        try {
            FileChannel channel = other.getChannel();
            try {
                channel.tryLock();
                fail("the file is not locked");
            } catch (OverlappingFileLockException expected) {
            }
            // The file's first line is this process's pid.
            assertEquals(String.valueOf(android.os.Process.myPid()), other.readLine());
            lock.release();
            // After release the same file can be locked again.
            assertNotNull(channel.tryLock());
        } finally {
            other.close();
        }
    }

    @Test
    public void aReadWhoseLockFailsGivesTheDefault() {
        Context app = RuntimeEnvironment.getApplication();
        Storage.initialize(null);
        Storage.getInstance().initFiles(app); // its lock file name is hidden: the files folder, which cannot be locked
        // Each read fails to lock, so each returns the default it was given.
        assertTrue(Storage.getInstance().getBoolean(app, "k", true));
        assertEquals(7L, Storage.getInstance().getLong(app, "k", 7L));
        assertEquals("d", Storage.getInstance().getString(app, "k", "d"));
    }

    @Test
    public void readExactlyReadsTheRestWithTheDebugFlagSet() throws Exception {
        // The flag is static, so it is reset in finally.
        ConfigStore.debug = true;
        try {
            // Each read call gives at most one byte, so readExactly(3) has to loop three times to
            // return {1, 2, 3}.
            InputStream oneByteAtATime = new ByteArrayInputStream(new byte[]{1, 2, 3}) {
                @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, 1); }
            };
            assertArrayEquals(new byte[]{1, 2, 3}, new ExactDataInputStream(oneByteAtATime).readExactly(3));
        } finally {
            ConfigStore.debug = false;
        }
    }
}
