package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        lock.acquire();
        RandomAccessFile other = new RandomAccessFile(file, "rw");
        try {
            FileChannel channel = other.getChannel();
            try {
                channel.tryLock();
                fail("the file is not locked");
            } catch (OverlappingFileLockException expected) {
            }
            assertEquals(String.valueOf(android.os.Process.myPid()), other.readLine());
            lock.release();
            assertNotNull(channel.tryLock());
        } finally {
            other.close();
        }
    }
}
