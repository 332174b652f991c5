/*
 * Sends session events, metrics and sync, flush and close requests to ApptimizeService as Messages
 * through a bound Messenger, and receives replies through a ServiceHandler running on its own
 * looper. bind() starts binding at most once until reset(). registerPid() releases the connected
 * latch, and sendWithRetry() waits on that latch before it sends. Outgoing requests are queued as
 * tasks on a SerialTaskExecutor that runs on a single thread. When the router reports local mode,
 * events and metrics are handled in-process and, outside debug builds, are not queued for the
 * service. handleDelayedCheck keeps at most one scheduled DelayedCheckTask per session in pending.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends BridgeBase {
    final ErrorReporter errorReporter;
    final Context context;
    final FeatureFlags router;
    private final int pid;
    StartStopListener listener = null;
    /**
     * Stays null until a connection is made; reset() clears it again.
     */
    Messenger remote = null;
    /**
     * Guarded by this; it keeps bindService from being called again while a binding is in place.
     */
    private boolean bound = false;
    /**
     * Never cleared here, so close() queues a CloseTask at most once for the bridge's lifetime.
     */
    boolean closing = false;
    /**
     * Callers of sendWithRetry block on this latch until registerPid counts it down; reset()
     * replaces it so later sends wait for the next registration.
     */
    private CountDownLatch connected = new CountDownLatch(1);
    private SerialTaskExecutor queue = new SerialTaskExecutor(Executors.newSingleThreadExecutor());
    /**
     * Replies from the service arrive through replyMessenger and are handled by ServiceHandler on
     * this looper's thread.
     */
    private LooperHolder replyLooper;
    private Messenger replyMessenger;
    /**
     * Maps each session to its scheduled DelayedCheckTask so that a newer mismatch can cancel the
     * older check.
     */
    private Map<String, Future> pending = new HashMap<>();
    ServiceConnection connection = new ServiceConnectionCallback(this);

    /**
     * Called when the remote side has died, so the next bindAndWait calls bindService again and
     * waits for a fresh registerPid.
     */
    public void reset() {
        remote = null;
        connected = new CountDownLatch(1);
        synchronized (this) {
            bound = false;
        }
    }

    public ServiceBridge(FeatureFlags router, Context context, ErrorReporter errorReporter) {
        this.router = router;
        this.context = context;
        this.errorReporter = errorReporter;
        // The process id is captured once and sent with every event, metric and registration.
        pid = Process.myPid();
        replyLooper = LooperHolder.create();
        replyMessenger = new Messenger(new ServiceHandler(this, replyLooper.getLooper()));
        if (FeatureFlags.debug) {
            BaseTask.counter++;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        // The check and the set happen together under the lock, so concurrent callers start only
        // one bindService; the call itself runs outside the lock.
        synchronized (this) {
            if (!bound) {
                bound = true;
            } else {
                return;
            }
        }
        context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If a binding already exists, this only waits, blocking until registerPid has counted the
     * latch down.
     */
    private void bindAndWait() throws InterruptedException {
        bind();
        connected.await();
    }

    /**
     * Registers this process and its reply messenger with the service so that the service can
     * answer.
     */
    final void registerPid() {
        boolean debug = FeatureFlags.debug;
        Bundle data = new Bundle();
        data.putInt(strings[7], pid);

        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyMessenger;
        msg.setData(data);

        int retries = 0;
        boolean tooLarge = true;

        // Retries only on TransactionTooLargeException, up to three sends in all. Other
        // RemoteExceptions are logged, leave tooLarge false and end the loop. Debug builds stop
        // after the first attempt.
        while (tooLarge && retries < 3) {
            tooLarge = false;

            try {
                remote.send(msg);
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    tooLarge = true;
                    try {
                        // A 30 ms pause before the next attempt; an interruption here is swallowed
                        // and the retry still happens.
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                        if (debug) {
                            AppLog.errorForced(tag, strings[6], e);
                        }
                    }
                } else {
                    AppLog.errorForced(tag, strings[6], e);
                }
            }

            retries++;
            if (debug) {
                break;
            }
        }
        // Runs whether or not the send succeeded, so threads waiting in bindAndWait are always
        // released.
        connected.countDown();
    }

    final void noop() {
    }

    /**
     * Each attempt first binds and waits for registration. A DeadObjectException resets the
     * connection state and ends the loop, since tooLarge is still false; the next call then
     * rebinds. Only an oversized transaction gets up to three attempts.
     */
    final void sendWithRetry(Message msg) {
        boolean debug = FeatureFlags.debug;
        int retries = 0;
        boolean tooLarge = true;

        while (tooLarge && retries < 3) {
            tooLarge = false;

            try {
                bindAndWait();
                remote.send(msg);
            } catch (DeadObjectException e) {
                reset();
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    tooLarge = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                        if (debug) {
                            AppLog.errorForced(tag, strings[13], e);
                        }
                    }
                } else {
                    AppLog.errorForced(tag, strings[13], e);
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for the connection is logged and the message is not
                // sent.
                AppLog.errorForced(tag, strings[14], e);
            }

            retries++;
            if (debug) {
                break;
            }
        }
    }

    @Override
    public void recordEvent(String session, String event, long value, Object[] args) {
        // The arguments are checked before they are packed into the Bundle as a Serializable.
        HashHelper.verify(args);

        Bundle data = new Bundle();
        data.putString(strings[17], session);
        data.putString(strings[21], event);
        data.putLong(strings[18], value);
        data.putInt(strings[20], pid);
        data.putSerializable(strings[19], args);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        // In local mode the message is delivered in-process; outside debug builds it then returns,
        // while debug builds also queue it for the service.
        if (router.isLocal()) {
            router.sendLocal(msg);
            if (!FeatureFlags.debug) {
                return;
            }
        }
        queue.submit(new EventTask(this, msg));
    }

    @Override
    public void recordMetric(String session, String metric, long value, Object[] args) {
        HashHelper.verify(args);

        Bundle data = new Bundle();
        data.putString(strings[10], session);
        data.putString(strings[12], metric);
        data.putLong(strings[9], value);
        data.putInt(strings[11], pid);
        data.putSerializable(strings[8], args);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(data);

        // Metrics use router.handleLocal here, whereas events use router.sendLocal.
        if (router.isLocal()) {
            router.handleLocal(msg);
            if (!FeatureFlags.debug) {
                return;
            }
        }
        queue.submit(new MetricTask(this, msg));
    }

    @Override
    public void setListener(StartStopListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestSync() {
        Message msg = Message.obtain();
        msg.what = 4;
        // Carries the pid in arg1, and replyTo lets the service answer on the reply looper.
        msg.arg1 = Process.myPid();
        msg.replyTo = replyMessenger;
        queue.submit(new SyncTask(this, msg));
    }

    @Override
    public void requestFlush() {
        Message msg = Message.obtain();
        msg.what = 5;
        // Unlike requestSync, this sets no replyTo, so the message carries no reply path.
        msg.arg1 = Process.myPid();

        queue.submit(new FlushTask(this, msg));
    }

    @Override
    public void close() {
        // Only the first call builds and queues a CloseTask.
        if (!closing) {
            closing = true;
            Message msg = Message.obtain();
            msg.what = 6;

            queue.submit(new CloseTask(this, msg));
        }
    }

    /**
     * Reloads the session's lifecycle under its lock and compares its checksum with the one in the
     * message. On a mismatch it cancels any pending check for that session and schedules a new
     * one. For example, message 10 against local 12 schedules DelayedCheckTask(session, 10, 12) to
     * run after 2000 ms. On a match it cancels and removes any pending check.
     */
    final void handleDelayedCheck(Message msg) {
        Bundle data = msg.getData();
        String session = data.getString(strings[15]);
        long msgChecksum = data.getLong(strings[16]);

        Strategy strategy = router.lookup(session);
        Lifecycle lifecycle = strategy.getLifecycle();

        synchronized (lifecycle) {
            lifecycle.load();

            long myChecksum = lifecycle.checksum();

            if (msgChecksum != myChecksum) {
                Future future = pending.get(session);

                if (future != null) {
                    // cancel(false) lets a check that is already running finish and only stops one
                    // that has not yet started.
                    future.cancel(false);
                }
                DelayedCheckTask delayed = new DelayedCheckTask(this, session, msgChecksum, myChecksum);

                pending.put(session, ExecutorHolder.scheduler.schedule(delayed, 2000, TimeUnit.MILLISECONDS));

                if (!FeatureFlags.debug) {
                    return;
                }
            }
            Future future = pending.get(session);

            if (future != null) {
                future.cancel(false);
                pending.remove(session);
            }
        }
    }

    /**
     * Records the action on the session's strategy, which returns its own checksum. If that
     * differs from the sender's checksum, it logs a warning and reports MISMATCH with both values,
     * unless the action equals strings[5].
     */
    void handleEvent(Message msg) {
        Bundle data = msg.getData();
        String session = data.getString(strings[4]);
        String action = data.getString(strings[0]);
        long msgChecksum = data.getLong(strings[2]);
        Object[] args = (Object[]) data.getSerializable(strings[1]);

        Strategy strategy = router.lookup(session);

        long myChecksum = strategy.record(action, args);

        if (msgChecksum != myChecksum && !action.equals(strings[5])) {
            AppLog.warning(tag, String.format(strings[3],
                    action, session, Arrays.toString(args), msgChecksum, myChecksum));
            errorReporter.recordEvent(ErrorCode.MISMATCH,
                    new ActionRequestParams(this, session, action, args, msgChecksum, myChecksum));
        }
    }

    static final String tag = ServiceBridge.class.getSimpleName();

    /**
     * Filled once at class load, each entry passed through decode.
     */
    static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes an encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles over five positions by index % 5; for example, index 7 gives 7 % 5 =
            // 2, so key 92.
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share a single String instance.
        return new String(chars).intern();
    }

}
