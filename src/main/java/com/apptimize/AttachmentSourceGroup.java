/*
 * Fans a config's success or failure out to each attachment source. All sources get the same
 * countdown task, and the original request runs only when the last of them calls it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Attachment store: the config listeners that prepare a config's attachments (images and other
 * dependencies). The callback runs once all of them are done.
 */
class AttachmentSourceGroup implements BitmapSource {
    private final List<BitmapSource> sources;

    AttachmentSourceGroup(List<BitmapSource> sources) {
        // Copies the list, so later changes to the caller's list do not change which sources get
        // called.
        this.sources = new ArrayList<BitmapSource>(sources);
    }

    @Override
    public void onSuccess(ConfigBase configBase, BaseTask request) {
        BaseTask done = whenAllDone(request);
        for (BitmapSource source : sources) {
            source.onSuccess(configBase, done);
        }
    }

    @Override
    public void onFailure(ConfigBase configBase, BaseTask request) {
        BaseTask done = whenAllDone(request);
        for (BitmapSource source : sources) {
            source.onFailure(configBase, done);
        }
    }

    private BaseTask whenAllDone(final BaseTask request) {
        if (sources.isEmpty()) {
            request.run();
        }
        // Counts down from the number of sources: with three sources, the first two calls to run
        // reach 2 and then 1, and only the third call, which reaches 0, runs the request. The
        // atomic counter lets sources finish on different threads.
        final AtomicInteger remaining = new AtomicInteger(sources.size());
        return new BaseTask() {
            @Override
            public void run() {
                if (remaining.decrementAndGet() == 0) {
                    request.run();
                }
            }
        };
    }
}
