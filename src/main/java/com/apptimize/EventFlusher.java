/*
 * Runs one flush of the buffer, first moving itself onto the config's own thread when it is called
 * from any other thread.
 */
package com.apptimize;

/**
 * Scheduled every 2 s by {@link EventBuffer}: writes the buffered events to the store on the
 * SDK state thread.
 */
class EventFlusher implements Runnable {
    final ConfigProvider provider;
    final EventBuffer buffer;

    EventFlusher(ConfigProvider provider, EventBuffer buffer) {
        this.provider = provider;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        // Posting this same runnable repeats the check when it arrives, so flush only runs where
        // isCurrentThread() returns true.
        if (provider.getConfig().isCurrentThread()) {
            buffer.flush();
        } else {
            provider.getConfig().post(this);
        }
    }
}
