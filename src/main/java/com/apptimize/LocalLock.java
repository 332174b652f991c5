/*
 * Wraps a ReentrantLock: the same thread may acquire it repeatedly and must release once per
 * acquire.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * In-process lock, used until {@link Storage#initFiles} switches to a {@link PidFileLock}.
 */
public class LocalLock extends ProcessLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        // unlock throws IllegalMonitorStateException when the calling thread does not hold the
        // lock.
        lock.unlock();
    }
}
