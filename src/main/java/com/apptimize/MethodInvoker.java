/*
 * Collects Method objects under aliases and makes each one accessible. createProxy then turns them
 * into a logging proxy around the target. Each call builds a new SessionInfo from the target and
 * the alias map, then uses ProxyBuilder to build an EventLogger. The proxy's class name is the
 * target's class name plus a fixed suffix, and its handler is named from NAMES and taken from
 * SessionInfo. The result is a LogWrapper that pairs the handler with the logger.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodInvoker {

    private static final String[] NAMES = decode(new String[]{
            "",
            "",
            ""
    });

    /**
     * Alias-to-method map; registering an alias that is already present replaces the earlier
     * method.
     */
    private Map<String, Method> methods = new HashMap<>();
    private Object target;

    // Each character is XOR-ed with a five-step repeating mask.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 16;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    public MethodInvoker(Object target) {
        this.target = target;
    }

    /**
     * Returns this so registrations can be chained before createProxy.
     */
    public MethodInvoker registerMethod(String methodAlias, Method method) {
        method.setAccessible(true);
        methods.put(methodAlias, method);
        return this;
    }

    public LogWrapper createProxy(FeatureFlags featureFlags) {
        try {
            // The same methods map instance and target are handed to SessionInfo on each call.
            SessionInfo invocationHandler = new SessionInfo(target, methods);

            EventLogger log = new ProxyBuilder(invocationHandler)
                    .withClassName(target.getClass().getName() + NAMES[0])
                    .withHandler(NAMES[2], SessionInfo.class.getDeclaredMethod(
                            "", String.class, Object[].class))
                    .build(featureFlags);

            return new LogWrapper(invocationHandler, log);

        } catch (NoSuchMethodException ex) {
            // When the handler method cannot be found, the error is logged and null is returned,
            // so callers of createProxy must handle a null result.
            AppLog.errorForced(LogWrapper.tag, NAMES[1], ex);
            return null;
        }
    }
}
