/*
 * Task that hands a config to every listener and runs a follow-up task once all of them have
 * called back.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands a config to every listener to prepare (asynchronously), and runs the next task once all have called back.
 */
class FetchTask extends BaseTask {
    final ListHolder<BitmapSource> listeners;
    final BaseTask after;
    final ConfigBase config;

    FetchTask(ListHolder<BitmapSource> listeners, BaseTask after, ConfigBase config) {
        this.listeners = listeners;
        this.after = after;
        this.config = config;
    }

    @Override
    public void run() {
        // Counts the listeners still to call back; it is atomic so that callbacks arriving on any
        // thread count correctly.
        final AtomicInteger remaining = new AtomicInteger(listeners.items.size());
        // With no listeners the follow-up runs at once, because no callback would ever bring the
        // count to zero.
        if (remaining.get() == 0) {
            after.run();
            return;
        }
        BaseTask callback = new BaseTask() {
            @Override
            public void run() {
                // Only the callback that brings the count from 1 to 0 runs the follow-up: with
                // three listeners, the third call runs it.
                if (remaining.decrementAndGet() == 0) {
                    after.run();
                }
            }
        };
        for (BitmapSource listener : listeners.items) {
            hand(listener, callback);
        }
    }

    void hand(BitmapSource listener, BaseTask callback) {
        listener.onSuccess(config, callback);
    }
}
