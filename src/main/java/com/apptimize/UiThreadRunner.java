/*
 * Runs tasks on the UI thread for whichever activity is attached to the ActivityTaskQueue.
 * Listeners are queued and then drained by runForActivity, which notifyActivity posts through
 * runOnUiThread. While a drain or runInline is in progress, thread and dispatching record the
 * running thread, so a nested dispatch on that thread runs at once instead of being queued. The
 * check methods throw IllegalStateException when called off that thread, outside a dispatch, or
 * for another activity. enqueue instead hands tasks to a serial executor.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class UiThreadRunner {
    static final String className = UiThreadRunner.class.getSimpleName();
    // Encoded string table, decoded at class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    /**
     * The queue's second constructor argument is passed as null.
     */
    private final ActivityTaskQueue activityQueue = new ActivityTaskQueue(this, null);
    private final SerialTaskExecutor dispatcher = new SerialTaskExecutor(ExecutorHolder.executor);
    /**
     * The thread currently running queued or inline work, or null when there is none; it is saved
     * and restored around each run so nested runs unwind correctly.
     */
    Thread thread = null;
    private boolean dispatching = false;
    private Activity currentActivity = null;

    /**
     * Applies five XOR keys chosen by character index modulo 5, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void attach(Activity activity) {
        activityQueue.attach(activity);
        // Attaching posts a drain at once, so listeners queued before any activity existed can run
        // now.
        notifyActivity();
    }

    public void detach(Activity activity) {
        activityQueue.detach(activity);
    }

    public void runOnView(View view, BaseTask runnable) {
        // On the main thread the task runs inline; unless enableCount is zero, it is also posted
        // to the view.
        if (ContextHelper.isMainThread()) {
            runInline(runnable);
            if (ActivityViewTracker.enableCount == 0) {
                return;
            }
        }
        view.post(wrapRunnable(runnable));
    }

    private BaseTask wrapRunnable(BaseTask runnable) {
        return new ViewPostedTask(this, runnable);
    }

    public synchronized void runInline(BaseTask runnable) {
        // The previous values are restored in finally, so a nested runInline leaves the outer
        // call's state intact even if the task throws.
        Thread previousThread = thread;
        thread = Thread.currentThread();
        boolean wasDispatching = dispatching;
        dispatching = true;
        try {
            Trace.run(className, runnable);
        } finally {
            thread = previousThread;
            dispatching = wasDispatching;
        }
    }

    public void scheduleOnUi(BaseTask runnable) {
        enqueue(new QueuedDispatchTask(this, runnable));
    }

    public void dispatch(BaseTask runnable) {
        dispatchListener(new TaskCallback(this, runnable));
    }

    public void dispatchListener(ActivityCallback listener) {
        // Only a thread that is already inside a dispatch runs the listener directly, against the
        // attached activity, and Monitor is told when the listener begins and finishes.
        if (dispatching && thread == Thread.currentThread()) {
            try {
                if (Monitor.current != null) {
                    Monitor.current.begin(listener);
                }
                listener.onActivity(activityQueue.getActivity());
            } finally {
                if (Monitor.current != null) {
                    Monitor.current.onFinished();
                }
            }
            // With enableCount zero the listener is done here; otherwise it is also queued below.
            if (ActivityViewTracker.enableCount == 0) {
                return;
            }
        }

        activityQueue.add(listener);
        notifyActivity();
    }

    private void notifyActivity() {
        final Activity activity = activityQueue.getActivity();
        // With no attached activity this only logs, and queued listeners wait until attach posts
        // again.
        if (activity == null) {
            AppLog.warning(className, strings[5]);
            return;
        }
        activity.runOnUiThread(new ActivityTaskRunner(this, activity));
    }

    synchronized void runForActivity(Activity activity) {
        // The count is read once, so the loop's stop rule cannot change mid-drain.
        int count = ActivityViewTracker.enableCount;
        // A drain posted for an activity that has since been replaced does nothing.
        if (activityQueue.getActivity() != activity) {
            AppLog.debug(className, strings[2]);
            return;
        }
        Thread previousThread = thread;
        thread = Thread.currentThread();
        boolean wasDispatching = dispatching;
        dispatching = true;
        Activity previousActivity = currentActivity;
        currentActivity = activity;
        try {
            ActivityCallback listener = activityQueue.poll(activity);
            // Polls until the queue is empty when count is zero; with a nonzero count it stops
            // after one listener.
            while (true) {
                if (listener == null) {
                    break;
                }
                Trace.run(className, new CallbackTask(this, listener, activity));
                listener = activityQueue.poll(activity);
                if (count != 0) {
                    break;
                }
            }
        } finally {
            thread = previousThread;
            dispatching = wasDispatching;
            currentActivity = previousActivity;
        }
    }

    // The Activity whose queued callbacks are being run, if any.
    Activity getCurrentActivity() {
        return currentActivity;
    }

    public void enqueue(BaseTask runnable) {
        dispatcher.submit(runnable);
    }

    public void checkThread() {
        // With Config.threadChecks off, the check passes on any thread.
        if (!Config.threadChecks) {
            return;
        }
        if (thread != Thread.currentThread()) {
            AppLog.errorForced(className, strings[1]);
            throw new IllegalStateException(strings[0]);
        }
    }

    public void checkActivity(Activity activity) {
        if (activityQueue.getActivity() != activity) {
            AppLog.errorForced(className, strings[7]);
            throw new IllegalStateException(strings[6]);
        }
    }

    /**
     * Requires both the dispatch thread and an active dispatch; checkThread runs first, so it can
     * throw its own error before this check.
     */
    public void checkInitialized() {
        checkThread();
        if (!dispatching) {
            AppLog.errorForced(className, strings[3]);
            throw new IllegalStateException(strings[4]);
        }
    }
}
