/*
 * Keeps one process-wide dispatcher that coordinates tasks across caller threads, a dedicated
 * worker thread and a looper thread, which is the main looper or a HandlerThread when none exists.
 * Synchronous runs claim exclusive ownership through ownerId and busyCount under the shared lock,
 * and other threads wait on that lock until ownership is released. Queued PostRequests are
 * consumed by processRequests, which claims ownership under workerThreadId. A task sent to the
 * looper from another thread is queued as a PendingTask, and its sender blocks until drainTasks
 * marks it done. Deferred tasks wait in postedRunnables until an owner releases or a request
 * finishes, and then go through dispatchToHandler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskDispatcher {

    /**
     * Only MAIN_THREAD changes dispatch's path, and setMode can produce only SYNC or ASYNC.
     */
    public static Mode mode = Mode.SYNC;


    private static final String logTag = TaskDispatcher.class.getSimpleName();
    private static final Object lock = new Object();
    private static TaskDispatcher instance = null;

    private HandlerThread handlerThread;
    private Looper looper;
    /**
     * Id of the thread holding exclusive run rights, or null when free; busyCount counts how many
     * nested runSynchronized entries that owner has open.
     */
    private Long ownerId = null;
    /**
     * Id of the looper's thread, used to spot callers that must drain pendingTasks themselves
     * instead of waiting.
     */
    private long threadId;
    private int busyCount = 0;
    /**
     * readWorkerThreadId unboxes this, so it must be set before getWorkerThreadId is called.
     */
    Long workerThreadId=null;

    /**
     * processRequests keeps looping only while this is true.
     */
    boolean running=false;

    private final Queue<PendingTask> pendingTasks = new ConcurrentLinkedQueue<PendingTask>();
    private final Queue<BaseTask> postedRunnables = new ConcurrentLinkedQueue<BaseTask>();
    private final Queue<PostRequest> pendingRequests = new ConcurrentLinkedQueue<PostRequest>();
    private BaseTask drainRunnable =
            new DrainTask(this);

    public static void setMode(boolean isSync){
        mode = isSync ? Mode.SYNC : Mode.ASYNC;
    }

    /**
     * In MAIN_THREAD mode the task skips ownership and goes straight to enqueueAsync, which runs
     * it inline on the main thread or waits for the looper to run it.
     */
    public static void dispatch(BaseTask object) {
        if (mode!=Mode.MAIN_THREAD) {
            TaskDispatcher.runImmediate(object);
            if (Apptimize.flowFlag == 0) {return;}
        }
        TaskDispatcher.enqueueAsync(object);
    }

    public static long getWorkerThreadId(){
        return TaskDispatcher.getInstance().readWorkerThreadId();
    }

    /**
     * A timeout of 0 skips the waiting loop in enqueueRequest, so this returns as soon as the
     * request is queued.
     */
    public static void post(final BaseTask task) {
        TaskDispatcher.getInstance().enqueueRequest(task, 0);
    }

    /**
     * The timeout is not a clock value: it shrinks by one for each looper task drained while
     * waiting, and only the looper thread waits.
     */
    public static void postTimed(final BaseTask task, int timeout) {
        TaskDispatcher.getInstance().enqueueRequest(task, timeout);
    }

    // execute block must run on the same thread
    public static void runImmediate(BaseTask task) {
        TaskDispatcher.getInstance().runSynchronized(task);
    }

    // execute block can run on a separate thread
    public static void enqueueAsync(BaseTask task) {
        TaskDispatcher.getInstance().dispatchToHandler(task);
    }

    public static void defer(BaseTask task) {
        TaskDispatcher.getInstance().enqueuePosted(task);
    }

    /**
     * The lock stops two threads creating instances, and startWorker blocks, so the first caller
     * returns only after the worker thread has started.
     */
    private static TaskDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskDispatcher();
                instance.startWorker();
            }
        }
        return instance;
    }

    /**
     * Prefers the main looper and starts its own HandlerThread only when Looper.getMainLooper
     * returns null.
     */
    private TaskDispatcher() {
        looper = Looper.getMainLooper();
        if(looper==null){
            handlerThread = new HandlerThread(stringTable[3]);
            handlerThread.start();
            looper = handlerThread.getLooper();
        }
        threadId = looper.getThread().getId();
    }

    private long readWorkerThreadId(){
        return workerThreadId;
    }

    /**
     * Returns once the latch handed to ThreadStartTask reaches zero; an interruption is only
     * logged, and startup continues.
     */
    private void startWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadStartTask(this,latch));
        thread.setName(logTag);
        thread.setPriority(9);
        thread.start();
        try{
            latch.await();
        }catch(InterruptedException e){
            AppLog.errorForced(logTag,stringTable[2]+e);

        }
    }

    /**
     * Takes the next request only when ownership is free or already held by the worker, and resets
     * busyCount to 1. When the queue empties while the worker owns, it releases ownership and
     * wakes waiters; otherwise it waits on the lock. The request runs outside the lock, and
     * exceptions are logged without leaving the loop.
     */
    final void processRequests() {
        int flag = Apptimize.flowFlag;
        while (running) {
            try {
                PostRequest task = null;
                synchronized (lock) {
                    if (!pendingRequests.isEmpty() && (ownerId == null || ownerId.longValue() == workerThreadId.longValue())) {
                        ownerId = workerThreadId;

                        busyCount = 1;
                        task = pendingRequests.poll();
                    } else if (pendingRequests.isEmpty() && ownerId != null && ownerId.longValue() == workerThreadId.longValue()) {
                        ownerId = null;
                        busyCount = 0;
                        lock.notifyAll();
                        if (flag != 0) {
                            lock.wait();
                        }
                    } else {
                        lock.wait();
                    }
                }
                try{
                    if (task != null) {
                        Trace.runTask(logTag, task.task);
                        // The looper thread waiting in enqueueRequest sees this on the next pass,
                        // when the empty queue makes the worker release ownership and call
                        // notifyAll.
                        task.done = true;
                        // Dispatch the tasks deferred in the meantime
                        drainPosted();
                    }
                }catch (Exception e){
                    throw e;
                }
            } catch (Exception e) {
                AppLog.errorForced(logTag, stringTable[1], e);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    private void enqueueRequest(final BaseTask task, int timeout) {
        int flag = Apptimize.flowFlag;
        final PostRequest request = new PostRequest(this,task);
        synchronized (lock) {
            pendingRequests.add(request);
            lock.notifyAll();
        }
        if (timeout > 0) {
            final long tid = Thread.currentThread().getId();
            if (threadId != tid) {
                // only the looper thread waits for the request
                return;
            }
            // The looper thread waits only while no PendingTask needs it, because threads blocked
            // in dispatchToHandler depend on it to drain them. Example: with timeout 3, drains of
            // 2 and then 1 end the loop even if the request has not finished.
            while (timeout > 0 && !request.done) {
                synchronized (lock) {
                    if (!request.done && pendingTasks.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                timeout -= drainTasks();
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Retries until the task has run. Example: thread A owns with busyCount 1 and re-enters,
     * making it 2; the inner exit drops it to 1 and keeps ownership, and the outer exit reaches 0,
     * runs deferred tasks, clears ownerId and wakes waiting threads. Meanwhile thread B waits on
     * the lock and retries.
     */
    private void runSynchronized(BaseTask task) {
        int flag = Apptimize.flowFlag;
        for (;;) {
            if(task==null){
                return;
            }
            long tid = Thread.currentThread().getId();
            boolean owning = false;
            try {
                synchronized (lock) {
                    // take ownership on the worker thread, when nobody owns it and no request waits, or when owning it already
                    if (tid == workerThreadId
                            || ((ownerId == null) && pendingRequests.isEmpty())
                            || (ownerId != null && ownerId == tid)) {
                        ownerId = tid;
                        ++busyCount;
                        owning = true;
                    }
                }
                // The looper thread serves queued PendingTasks before trying for ownership, so an
                // owner blocked in dispatchToHandler can finish.
                if (threadId == tid) {
                    drainTasks();
                }
                if (owning) {
                    try {
                        if(Monitor.current!=null){
                            Monitor.current.onRunSynchronized(task);
                        }
                        task.run();
                        // Clearing the task makes the next pass return; a thread that did not own
                        // the task waits and then loops to try again.
                        task = null;
                    }finally {
                        if(Monitor.current!=null){
                            Monitor.current.onFinished();
                        }
                    }
                } else {
                    synchronized (lock) {
                        // wait for the owner, unless the looper thread still has pending tasks to run
                        if (ownerId != null && ownerId != tid && !(threadId == tid && !pendingTasks.isEmpty())) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            } finally {
                if (owning) {
                    boolean switchOwner = false;
                    try {
                        synchronized (lock) {
                            if (--busyCount == 0) {
                                switchOwner = true;
                            }
                        }
                        if (switchOwner) {
                            // Deferred tasks run before ownerId is cleared, so waiting threads
                            // cannot claim ownership ahead of them.
                            drainPosted();
                        }
                    } finally {
                        if (switchOwner) {
                            synchronized (lock) {
                                ownerId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
            if (flag != 0) {
                return;
            }

        }
    }

    /**
     * Polls one task at a time under the lock and runs it outside the lock, then returns how many
     * ran. Setting done in finally releases the waiting sender even when the task throws, though
     * the exception then ends the drain.
     */
    final int drainTasks() {
        int count = 0;
        for (;;) {
            PendingTask pt = null;
            synchronized (lock) {
                if (!pendingTasks.isEmpty()) {
                    pt = pendingTasks.poll();
                }
            }
            if (pt != null) {
                ++count;
                try {
                    Trace.runTask(logTag, pt.task);
                } finally {
                    synchronized (pt) {
                        pt.done = true;
                        pt.notify();
                    }
                }
            }
            if (pt == null) {
                break;
            }
        }
        return count;
    }

    /**
     * Empties postedRunnables one task at a time; each dispatchToHandler call may block until the
     * looper has run that task.
     */
    private void drainPosted() {
        for (;;) {
            BaseTask r = null;
            synchronized (lock) {
                r = postedRunnables.poll();
            }
            if (r != null) {
                dispatchToHandler(r);
            }
            if (r == null) {
                break;
            }
        }
    }

    /**
     * Runs the task inline when ContextHelper reports the main thread; otherwise it queues a
     * PendingTask and blocks until drainTasks marks it done.
     */
    private void dispatchToHandler(BaseTask posted){
        if(ContextHelper.isMainThread()){
            try{
                if(Monitor.current!=null){
                    Monitor.current.onRunOnMainThread(posted);
                }
                posted.run();
            }finally {
                if(Monitor.current!=null){
                    Monitor.current.onFinished();
                }
            }
        }
        else {
            PendingTask pt = new PendingTask(posted);
            synchronized (lock) {
                pendingTasks.add(pt);
                // Wakes a looper thread waiting in enqueueRequest or runSynchronized so it drains
                // this task itself.
                lock.notifyAll();
            }

            Handler handler = new Handler(looper);
            handler.post(drainRunnable);
            synchronized (pt) {
                // Checking done under pt's monitor avoids missing the notify when the task drained
                // before this thread got here.
                if (!pt.done) {
                    try {
                        pt.wait();
                    } catch (InterruptedException e) {
                        AppLog.errorLocal(logTag, stringTable[0], e);
                    }
                }
            }
        }
    }
    private void enqueuePosted(final BaseTask task) {
        synchronized (lock) {
            postedRunnables.add(task);
            lock.notifyAll();
        }
    }

    // Strings are stored masked and unmasked when the class loads
    private static String decode(String masked) {
        // XORs each character with one of five masks chosen by position mod 5, so position 7 uses
        // mask 113; applying it twice restores the input.
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once during class initialization; entry 3 names the fallback HandlerThread, and the
     * others are log messages.
     */
    private static final String[] stringTable = {
            decode("/7G\036\002wD\030A\002t\026\000\006jL\024K\020`L\016\0052\021\0208\0207"),
            decode("&\030k\021B\032\'\020\020G#y\024\004I\"t\022D\nzE\032J\020s\007\035\nd\037"),
            decode("$\"Z\n\001)\026\021W\017i\032\025\013\'G\r^\bo\032D\033kI"),
            decode("+=u\035A\"#\023\033Q#4")
    };
}
