/*
 * Owns the HandlerThread on which SDK state is handled and, in multi-process mode, relays messages
 * between the main process and the app's other processes. The constructor decides whether this is
 * the main process and starts the thread; getBridge lazily picks a ServiceBridge or a
 * SessionLogger. In the main process, messages from the service go through handleRemote onto the
 * thread, where dispatchRemote registers client messengers, forwards events and checksums to them
 * and drops clients whose process has died. call lets any thread run work on the state thread and
 * wait for its result.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Routes proxied calls between the app's processes and owns the thread the SDK state lives on.
 * The main process owns the state; the other processes ship their calls to it through the
 * library's service.
 */
class FeatureFlags {
    static boolean debug;

    private static final String TAG = FeatureFlags.class.getSimpleName();

    private final Context context;
    private final ConfigProvider provider;
    private final boolean multiProcess;
    private final boolean local;
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Strategies keyed by session, guarded by this object's lock.
     */
    private final Map<String, Strategy> strategies = new HashMap<String, Strategy>();
    // main process: the other processes' reply messengers by pid
    private final Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();
    /**
     * Created on the first getBridge call and then kept; guarded by this object's lock.
     */
    private BridgeBase bridge;

    FeatureFlags(Context context, ConfigProvider provider, boolean multiProcess) {
        this.context = context.getApplicationContext();
        this.provider = provider;
        this.multiProcess = multiProcess;
        String processName = ContextHelper.getProcessName(context, provider);
        // A process whose name can't be determined counts as the main process; otherwise only the
        // process named like the application's default process is local.
        this.local = processName == null || processName.equals(context.getApplicationInfo().processName);
        thread = new HandlerThread(TAG);
        // getLooper returns null for a thread that has not been started, so start must come first.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Whether this process owns the SDK state. */
    boolean isLocal() {
        return local;
    }

    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    void validate() {
        // Thread checks are off unless Config.threadChecks is set; when they are on, a call from
        // any other thread is logged and throws.
        if (!Config.threadChecks) {
            return;
        }
        if (!isCurrentThread()) {
            AppLog.errorForced(TAG, "Called off the SDK state thread");
            throw new IllegalStateException("Not on the SDK state thread");
        }
    }

    synchronized BridgeBase getBridge() {
        if (bridge == null) {
            if (multiProcess) {
                bridge = new ServiceBridge(this, context, provider.getErrorReporter());
                // Only a non-main process binds to the service and asks for a sync right away; the
                // main process receives messages through handleRemote instead.
                if (!local) {
                    bridge.bind();
                    bridge.requestSync();
                }
            } else {
                bridge = new SessionLogger(provider.getSession());
            }
        }
        return bridge;
    }

    synchronized void register(Strategy strategy) {
        // A second strategy with the same session replaces the first.
        strategies.put(strategy.getSession(), strategy);
    }

    synchronized Strategy lookup(String session) {
        Strategy strategy = strategies.get(session);
        if (strategy == null) {
            throw new IllegalArgumentException("Unknown session " + session);
        }
        return strategy;
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /** Runs the call on the SDK state thread and waits for its result. */
    long call(Callable<Long> call) {
        FutureTask<Long> task = new FutureTask<Long>(call);
        // On the state thread the task runs inline, because posting it and then waiting there
        // would block the thread that has to run it.
        if (isCurrentThread()) {
            task.run();
        } else {
            handler.post(task);
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the calling thread still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // Rethrows the call's own failure as the cause, not the ExecutionException wrapper.
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Main process: hands a call recorded here to the other processes. */
    void sendLocal(Message msg) {
        // msg is read here on the caller's thread, so the posted task holds only the converted
        // copy.
        final Message event = toEvent(msg);
        post(new Runnable() {
            @Override
            public void run() {
                // -1 excludes no client, so every registered process receives the message.
                sendToClients(event, -1);
            }
        });
    }

    /** Main process: hands a checksum pushed here to the other processes to check theirs. */
    void handleLocal(Message msg) {
        final Message check = toCheck(msg);
        post(new Runnable() {
            @Override
            public void run() {
                sendToClients(check, -1);
            }
        });
    }

    /** Main process: a message another process sent to the library's service. */
    void handleRemote(final Message msg) {
        post(new Runnable() {
            @Override
            public void run() {
                dispatchRemote(msg);
            }
        });
    }

    private void dispatchRemote(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            // An event from another process: the main process applies it through its own
            // ServiceBridge, if it has one, then forwards it to every other client except the
            // sender, whose pid comes from the message.
            case 1: {
                Message event = toEvent(msg);
                ServiceBridge serviceBridge = serviceBridge();
                if (serviceBridge != null) {
                    serviceBridge.handleEvent(event);
                }
                sendToClients(event, data.getInt(ServiceBridge.strings[20]));
                break;
            }
            case 2: {
                // Registration: the reply messenger is stored under the sender's pid, replacing
                // any older one, and acknowledged with what 2; a message without replyTo is
                // ignored.
                int pid = data.getInt(ServiceBridge.strings[7]);
                if (msg.replyTo != null) {
                    clients.put(pid, msg.replyTo);
                    Message ack = Message.obtain();
                    ack.what = 2;
                    send(pid, msg.replyTo, ack);
                }
                break;
            }
            case 3: {
                ServiceBridge serviceBridge = serviceBridge();
                if (serviceBridge != null) {
                    serviceBridge.handleDelayedCheck(toCheck(msg));
                }
                break;
            }
            // Replies to the process in arg1 with one check message per strategy that has a
            // lifecycle.
            case 4:
                if (msg.replyTo != null) {
                    for (Strategy strategy : strategiesCopy()) {
                        if (strategy.getLifecycle() != null) {
                            send(msg.arg1, msg.replyTo, check(strategy.getSession(), strategy.checksum()));
                        }
                    }
                }
                break;
            case 5:
                // Saves, then commits, the lifecycle of every strategy that has one.
                for (Strategy strategy : strategiesCopy()) {
                    Lifecycle lifecycle = strategy.getLifecycle();
                    if (lifecycle != null) {
                        lifecycle.save();
                        lifecycle.commit();
                    }
                }
                break;
            case 6:
                // Forgets the client whose pid is in arg1.
                clients.remove(msg.arg1);
                break;
            default:
                AppLog.warning(TAG, "Unknown message " + msg.what);
                break;
        }
    }

    private synchronized ServiceBridge serviceBridge() {
        // May create the bridge; gives null when the bridge is not a ServiceBridge, as in
        // single-process mode, so the callers skip that step.
        BridgeBase current = getBridge();
        return current instanceof ServiceBridge ? (ServiceBridge) current : null;
    }

    private synchronized Strategy[] strategiesCopy() {
        // Copies under the lock, so the loops in dispatchRemote call strategies without holding it
        // and are unaffected by a concurrent register.
        return strategies.values().toArray(new Strategy[0]);
    }

    private void sendToClients(Message template, int exceptPid) {
        // clients is only read and changed from tasks on the state thread, which is why it needs
        // no lock.
        Iterator<Map.Entry<Integer, Messenger>> it = clients.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Messenger> client = it.next();
            // Skips the sender so an event is not echoed back to the process it came from.
            if (client.getKey() == exceptPid) {
                continue;
            }
            try {
                // Each client gets its own copy of the template, because one Message object can be
                // sent only once.
                client.getValue().send(Message.obtain(template));
            } catch (RemoteException e) {
                AppLog.warning(TAG, "Process " + client.getKey() + " is gone", e);
                // Removing through the iterator drops the dead client without breaking the loop.
                it.remove();
            }
        }
    }

    private void send(int pid, Messenger messenger, Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            AppLog.warning(TAG, "Process " + pid + " is gone", e);
            // Same cleanup as in sendToClients, for a single send.
            clients.remove(pid);
        }
    }

    // an event as ServiceBridge.recordEvent writes it, in the form ServiceBridge.handleEvent reads
    private static Message toEvent(Message msg) {
        // Copies four values from the incoming bundle's keys to the keys the receiving side reads,
        // and marks the result as what 1.
        Bundle in = msg.getData();
        Bundle out = new Bundle();
        out.putString(ServiceBridge.strings[4], in.getString(ServiceBridge.strings[17]));
        out.putString(ServiceBridge.strings[0], in.getString(ServiceBridge.strings[21]));
        out.putLong(ServiceBridge.strings[2], in.getLong(ServiceBridge.strings[18]));
        out.putSerializable(ServiceBridge.strings[1], in.getSerializable(ServiceBridge.strings[19]));
        Message event = Message.obtain();
        event.what = 1;
        event.setData(out);
        return event;
    }

    // a metric as ServiceBridge.recordMetric writes it, as the check ServiceBridge.handleDelayedCheck reads
    private static Message toCheck(Message msg) {
        Bundle in = msg.getData();
        // Takes a session and a checksum from the incoming bundle and builds a what 3 check from
        // them.
        return check(in.getString(ServiceBridge.strings[10]), in.getLong(ServiceBridge.strings[9]));
    }

    private static Message check(String session, long checksum) {
        Bundle out = new Bundle();
        out.putString(ServiceBridge.strings[15], session);
        out.putLong(ServiceBridge.strings[16], checksum);
        Message check = Message.obtain();
        check.what = 3;
        check.setData(out);
        return check;
    }
}
