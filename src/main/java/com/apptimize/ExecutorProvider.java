/*
 * Each get call builds a new thread pool instead of returning a shared one.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorProvider extends ValueProvider<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {
        int numVCPUs = Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are both the processor count plus one, so 4 processors give 5
        // threads. With the unbounded queue, further tasks wait instead of adding threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(numVCPUs + 1, numVCPUs + 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after 60 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
