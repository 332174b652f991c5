/*
 * Holds recorded events in memory and passes them to a store session in batches. create schedules
 * an EventFlusher on the executor, first after 2000 ms and then 2000 ms after each run ends. add,
 * size and flush share the list under the object's monitor, while drainTo and clear read or empty
 * it without taking that lock. Each method except cancel first calls validate on the config from
 * threadGuard.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBuffer
{
    private final List<Event> events;
    private final StoreProvider storeProvider;
    private ScheduledFuture<?> flushTask;
    private ConfigProvider threadGuard;

    private EventBuffer(StoreProvider storeProvider, ConfigProvider threadGuard)
    {
        this.events = new LinkedList<Event>();
        this.storeProvider = storeProvider;
        this.threadGuard = threadGuard;
    }

    public static EventBuffer create(StoreProvider storeProvider,
                                     ConfigProvider threadGuard,
                                     ScheduledExecutorService executor)
    {
        EventBuffer result = new EventBuffer(storeProvider, threadGuard);
        // Fixed delay means a slow flush pushes back the next run instead of overlapping it. The
        // future is kept so that cancel can stop the schedule.
        result.flushTask =
                executor.scheduleWithFixedDelay(new EventFlusher(threadGuard, result),
                                                2000L,
                                                2000L,
                                                TimeUnit.MILLISECONDS);
        return result;
    }

    public synchronized void cancel()
    {
        // Passing false lets a flush that is already running finish instead of interrupting it.
        flushTask.cancel(false);
    }

    public synchronized void add(Event event)
    {
        threadGuard.getConfig().validate();
        events.add(event);
    }

    public synchronized int size()
    {
        threadGuard.getConfig().validate();
        return events.size();
    }

    public synchronized void flush()
    {
        threadGuard.getConfig().validate();
        if (!events.isEmpty()) {
            // The session may write to disk, so StrictMode's thread policy is relaxed here. The
            // outer finally restores the caller's policy even if the session throws.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                ServerUpdateListener serverUpdateListener = storeProvider.getStore().openSession();
                try {
                    serverUpdateListener.onEventsRecorded(events);
                    serverUpdateListener.open();
                } finally {
                    // The session is closed even when recording or open fails. The list is cleared
                    // only after both finally blocks finish without an exception, so after a
                    // failure the events stay buffered for the next flush.
                    serverUpdateListener.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            events.clear();
        }
    }

    public void drainTo(ServerUpdateListener serverUpdateListener)
    {
        threadGuard.getConfig().validate();
        // drainTo does not clear the list, so the same events are sent again by the next flush
        // unless clear runs first.
        if (!events.isEmpty()) {
            serverUpdateListener.onEventsRecorded(events);
        }
    }

    public void clear()
    {
        threadGuard.getConfig().validate();
        events.clear();
    }
}
