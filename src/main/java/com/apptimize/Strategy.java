/*
 * Wraps one target object and a map from method aliases to methods, and forwards calls between
 * processes. invoke records a call through the bridge; for a direct strategy in the local process
 * it instead posts the call to run on the target here. record applies a call that came from
 * elsewhere through router.call and returns the target's checksum afterwards. A per-thread
 * replaying flag is set only while record applies a call, so invoke and flush ignore the calls the
 * replay itself triggers and nothing is sent back through the bridge.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One proxied component of this process: records its calls through the bridge and applies the
 * calls recorded for it in another process.
 */
class Strategy implements EventLogger {
    private static final String TAG = Strategy.class.getSimpleName();

    private final FeatureFlags router;
    private final String session;
    private final Object target;
    private final Map<String, Method> methods;
    // a plain proxy runs the call on the main process's instance instead of mirroring a change
    private final boolean direct;
    /**
     * Non-null only on a thread that is inside record's apply.
     */
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<Boolean>();

    Strategy(FeatureFlags router, String session, Object target, Map<String, Method> methods, boolean direct) {
        this.router = router;
        this.session = session;
        this.target = target;
        this.methods = methods;
        this.direct = direct;
    }

    String getSession() {
        return session;
    }

    Lifecycle getLifecycle() {
        return target instanceof Lifecycle ? (Lifecycle) target : null;
    }

    long checksum() {
        // When the target is both Lifecycle and SessionInfo, the Lifecycle checksum wins; any
        // other target gives 0.
        if (target instanceof Lifecycle) {
            return ((Lifecycle) target).checksum();
        }
        if (target instanceof SessionInfo) {
            return ((SessionInfo) target).getSessionId();
        }
        return 0L;
    }

    @Override
    public void invoke(final String alias, long checksum, final Object... args) {
        if (replaying.get() != null) {
            // the call is the replay of another process's call
            return;
        }
        // A direct strategy skips the bridge only when router.isLocal() is true; otherwise it
        // records the call like any other strategy.
        if (direct && router.isLocal()) {
            router.post(new Runnable() {
                @Override
                public void run() {
                    apply(alias, args);
                }
            });
            return;
        }
        router.getBridge().recordEvent(session, alias, checksum, args);
    }

    @Override
    public void flush(long checksum) {
        if (replaying.get() != null) {
            return;
        }
        // Unlike invoke, flush always goes through the bridge, even for a direct strategy.
        router.getBridge().recordMetric(session, "checksum", checksum, new Object[0]);
    }

    /** Applies a call recorded in another process and returns the checksum it leaves here. */
    long record(final String action, final Object[] args) {
        return router.call(new Callable<Long>() {
            @Override
            public Long call() {
                // The flag is set before apply and removed in finally, so it never outlives this
                // call, even when apply throws.
                replaying.set(Boolean.TRUE);
                try {
                    apply(action, args);
                } finally {
                    replaying.remove();
                }
                // The checksum is read after apply, so it reflects the replayed change.
                return checksum();
            }
        });
    }

    private void apply(String action, Object[] args) {
        Method method = methods.get(action);
        // An unknown alias is logged and ignored rather than thrown.
        if (method == null) {
            AppLog.errorForced(TAG, "No method " + action + " for " + session);
            return;
        }
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            AppLog.errorForced(TAG, "Cannot call " + action + " on " + session, e);
        } catch (InvocationTargetException e) {
            // Logs the target's own exception, unwrapped from InvocationTargetException; an
            // IllegalArgumentException from mismatched arguments is not caught here and
            // propagates.
            AppLog.errorForced(TAG, "Call " + action + " on " + session + " failed", e.getCause());
        }
    }
}
