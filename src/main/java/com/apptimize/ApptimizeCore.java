/*
 * Wraps an engine, a config store, a session holder and two key-value stores behind one facade.
 * The facade runs code-block tests, resolves typed variables, records events and metrics, and
 * manages user attributes and listeners. Tests go from runNamedTest or runTest into invokeTest,
 * which finds a public no-argument method on the test object by reflection. When that method
 * cannot be found, cannot be accessed, or declares checked exceptions, invokeTest falls back to
 * the test's baseline. Static helpers check a Properties object against a fixed key set and derive
 * environment, server, region, interval and flag settings from it. startUp flushes the stores and
 * sets up storage, caches and the recorder, while tearDown shuts down the engine and the config
 * store.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every instance field except listeners is final and set once by the constructor. Several methods
 * also read the static ConfigProvider.mode, and a non-zero value changes logging, loop cut-offs
 * and which value getVariable returns.
 */
public class ApptimizeCore {

    // Encoded text used by this class, looked up by position
    private static final String[] strings = {
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")), decode(chars("")),
            decode(chars("")), decode(chars("")), decode(chars("")), decode(chars(""))
    };

    /**
     * Log tag taken from the simple class name and passed to every AppLog call.
     */
    private final static String tag = ApptimizeCore.class.getSimpleName();
    /**
     * Public and mutable, decoded the same way as the table entries but kept outside the table.
     */
    public static String label = decode(chars(""));

    /**
     * Receives nearly every operation: test enrollment, variables, events, metrics, attributes and
     * listener registration are all delegated to it.
     */
    private final Engine engine;
    /**
     * May be null; every use in this class checks it first, before calling sendKeys or shutdown.
     */
    private final ConfigStore configStore;
    /**
     * Supplies the session for getSession and the error reporter that getVariable uses to log
     * VARIABLE_ERROR.
     */
    private final ConfigProvider sessionHolder;
    private final Context appContext;
    private final String appKey;
    private final StoreProvider primaryStore;
    private final StoreProvider secondaryStore;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;
    /**
     * Mirrors the listeners handed to the engine so that getListeners can return them. Each
     * single-listener add replaces the previous one, while experiments-processed listeners
     * accumulate in a collection.
     */
    ApptimizeListeners listeners = new ApptimizeListeners();

    // Define any properties that are utilized by our Properties config mechanism.
    final static Set<String> knownKeys = Collections.unmodifiableSet(new HashSet<String>(){{
        // Ten accepted property names; validateProperties throws for any key not in this set.
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
        add(decode(chars("")));
    }});

    /**
     * Two-entry map from a property's chosen value to the value getEnvironmentKey returns, read
     * through lookupMapped; any other chosen value makes lookupMapped throw.
     */
    static final Map<String,String> environmentKeys = Collections.unmodifiableMap(new HashMap<String,String>(){{
        put(decode(chars("")), decode(chars("")));
        put(decode(chars("")), decode(chars("")));
    }});

    /**
     * Two-entry map read by getServerUrl through lookupMapped, with the same rule: an unmapped
     * chosen value throws.
     */
    static final Map<String,String> serverUrls = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(decode(chars("")), decode(chars("")));
        put(decode(chars("")), decode(chars("")));
    }});

    /**
     * Two-entry map read by getRegion through lookupMapped.
     */
    static final Map<String,String> regions = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(decode(chars("")), decode(chars("")));
        put(decode(chars("")), decode(chars("")));
    }});

    /**
     * Only stores its collaborators and does no I/O; startUp must be called separately to flush
     * stores and prepare storage.
     */
    public ApptimizeCore(final Engine engine, final ConfigStore configStore, final ConfigProvider sessionHolder,
                         final Context appContext, final String appKey,
                         final StoreProvider primaryStore, final StoreProvider secondaryStore,
                         final ApptimizeOptions options, final Properties properties, final boolean enabled) {
        int mode = ConfigProvider.mode;
        this.engine = engine;
        this.configStore = configStore;
        this.sessionHolder = sessionHolder;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        // The shared counter changes only when ConfigProvider.mode is non-zero at construction.
        if (mode != 0) {
            Counters.value++;
        }
    }

    /**
     * Unchecked exceptions from lookup, the fallback or the test method are returned instead of
     * thrown, so the caller decides whether to rethrow them; every other path returns null.
     */
    public static RuntimeException invokeTest(final ApptimizeTest test, final ErrorEvent codeBlock,
                                              final String testName, final Engine recorder) {
        int mode = ConfigProvider.mode;
        // Default method name, used when no code block is supplied, as happens in runNamedTest
        // when the engine holds no ErrorEvent variable.
        String methodName = strings[64];
        try {
            if (codeBlock != null) {
                methodName = codeBlock.getMethodName();
            }
            Method method = null;

            // Try looking up the exact method that was requested to be run.
            try {
                // getMethod finds only public, parameterless methods, including inherited ones, so
                // private or argument-taking variants never match.
                method = test.getClass().getMethod(methodName);
            } catch (final NoSuchMethodException e) {
                // If not found, try an alternate spelling of the method name
                String failedMethodName = methodName;
                String alternateMethodName = null;

                // At most one alternate name is tried: the first branch applies when the name
                // contains strings[50], the second when it contains strings[53].
                if (methodName.contains(strings[50])) {
                    alternateMethodName = methodName.replace(strings[46], strings[40]);
                } else if (methodName.contains(strings[53])) {
                    alternateMethodName = methodName.replace(strings[48], strings[49]);
                    // In the second branch the error log reports the rewritten name instead of the
                    // original.
                    failedMethodName = alternateMethodName;
                }

                if (alternateMethodName != null) {
                    try {
                        method = test.getClass().getMethod(alternateMethodName);
                        methodName = alternateMethodName;
                    } catch (final NoSuchMethodException ex) {
                        method = null;
                    }
                }

                // Neither spelling matched, so baseline runs in place of the requested method.
                if (method == null) {
                    AppLog.errorForced(tag,
                            strings[42]
                                    + failedMethodName
                                    + strings[59]
                                    + testName
                                    + strings[47]);

                    // Reassigned so that a RuntimeException thrown by baseline is logged in the
                    // outer catch under the fallback name.
                    methodName = strings[56];
                    test.baseline();
                    return null;
                }
            }

            if (codeBlock != null) {
                AppLog.infoForced(tag,
                        strings[61]
                                + testName + strings[43] + methodName
                                + strings[35]);
            }

            // passExceptionsThrough stays true only when every declared exception is a
            // RuntimeException subclass. For example, a method declaring IOException sends control
            // to the baseline branch below.
            Class[] exceptionTypes = method.getExceptionTypes();
            boolean passExceptionsThrough = true;
            for(Class exception : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    passExceptionsThrough = false;
                    break;
                }
                // With a non-zero mode the scan stops after the first declared type that passed,
                // so later types are not checked.
                if (mode != 0) {
                    break;
                }
            }

            if (passExceptionsThrough) {
                try {
                    // Enrollment happens before the invocation and only when both a code block and
                    // a recorder exist; runTest and runNamedTest both pass the engine as the
                    // recorder.
                    if (codeBlock != null && recorder != null) {
                        recorder.enrollInExperiment(Flags.create(strings[52], null, testName));
                    }

                    // A null return also covers an unchecked exception from the test, but only if
                    // it escapes reflection unwrapped; reflection normally wraps it in
                    // InvocationTargetException, handled below.
                    method.invoke(test);
                    return null;
                } catch (final IllegalAccessException e) {
                    AppLog.errorForced(tag,
                            strings[41]
                                    + methodName
                                    + strings[63]
                                    + testName
                                    + strings[45], e);

                    methodName = strings[39];
                    test.baseline();
                } catch (final InvocationTargetException e) {
                    // An unchecked exception thrown inside the test method is unwrapped and handed
                    // back to the caller.
                    if (e.getCause() instanceof RuntimeException) {
                        AppLog.errorForced(tag,
                                strings[58]
                                        + methodName + strings[36]
                                        + testName + strings[55], e);

                        return (RuntimeException) e.getCause();
                    }
                    // A checked cause is only logged here: baseline is not run, and control
                    // reaches the final return null.
                    AppLog.errorForced(tag,
                            strings[51]
                                    + methodName + strings[60]
                                    + testName + strings[54], e);
                }
            } else {
                // Methods that declare checked exceptions are never invoked; baseline runs
                // instead.
                AppLog.errorForced(tag,
                        strings[62]
                                + methodName
                                + strings[57]
                                + testName
                                + strings[33]);

                methodName = strings[44];
                test.baseline();
            }

            return null;
        } catch (final RuntimeException e) {
            // Reached when baseline, reflection or logging throws an unchecked exception;
            // methodName holds whichever name was last assigned.
            AppLog.errorForced(tag,
                    strings[37]
                            + methodName + strings[38]
                            + testName + strings[34], e);
            return e;
        }
    }

    /**
     * Looks up the engine variable for the test name to decide which method to run, then delegates
     * to invokeTest.
     */
    public RuntimeException runNamedTest(String testName, ApptimizeTest test) {
        ErrorEvent codeBlock = null;
        try {
            // The variable name is built from a fixed prefix and the test name, so each test name
            // maps to exactly one engine variable.
            String variableName = Flags.create(strings[66], null, testName);
            VariableValue testVariable = engine.getVariable(variableName);

            if (testVariable == null) {
                AppLog.debugForced(tag, strings[69] + testName + strings[65]);
                if (ConfigProvider.mode != 0) {
                    AppLog.infoForced(tag, strings[70] + testName + strings[67]);
                }
            } else if (testVariable instanceof ErrorEvent) {
                codeBlock = (ErrorEvent) testVariable;
            } else {
                // A variable of another type leaves codeBlock null, so invokeTest uses the default
                // method name and skips enrollment.
                AppLog.infoForced(tag, strings[70] + testName + strings[67]);
            }
        }
        catch (Exception ex) {
            // A failure during lookup skips invokeTest entirely: baseline runs directly, and any
            // unchecked exception from it is returned.
            AppLog.errorBoth(tag, strings[68], ex);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException runtimeException) {
                return runtimeException;
            }
        }
        return invokeTest(test, codeBlock, testName, engine);
    }

    public Engine getEngine() {
        return engine;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public SessionRegistry getSession() {
        return sessionHolder.getSession();
    }

    public void recordEvent(String name) {
        // Note the crossed names: recordEvent uses recordCount, recordMetric uses
        // engine.setMetric, and recordValue uses engine.recordMetric.
        engine.recordCount(name);
    }

    public void recordMetric(String metricName, double metricValue) {
        engine.setMetric(metricName, metricValue);
    }

    public void recordValue(String event, double value) {
        engine.recordMetric(event, value);
    }


    public void recordEventWithProperties(String name, EventType type,
                                          Map<String, Object> properties) {
        // Copied so that later changes to the caller's map do not reach the engine; a null map
        // makes the HashMap constructor throw NullPointerException.
        properties = new HashMap<String, Object>(properties);

        engine.trackEvent(name, type, properties);
    }

    /**
     * Determine treatment to deploy to the user
     *
     * @param variable Variable for which wrapper is needed
     * @param <T>      Type of wrapper
     * @return the output wrapper
     */
    public <T> T getVariable(ApptimizeVar<T> variable) {
        // The default is computed before the lookup so that every failure path below can return it
        // unchanged.
        T defaultWrapper = VariableHelper.getDefault(variable);
        final String name = VariableHelper.getName(variable);
        VariableValue event = engine.getVariable(name);

        if(event == null) { // Nothing in engine
            AppLog.debugForced(tag, strings[26] + Flags.describe(name) + strings[23]);
            return defaultWrapper;
        } else if (!event.getType().equals(VariableHelper.getType(variable))) {
            AppLog.errorForced(tag, strings[22] + Flags.describe(name) + strings[28]
                    + event.getType() + strings[25]);
            sessionHolder.getErrorReporter().logEvent(ErrorCode.VARIABLE_ERROR);
            return defaultWrapper;
        }
        // When the variable expects a winner, the engine value must be a WinnerValue with exactly
        // that winner id. Otherwise the default is returned and no enrollment happens.
        String expectedWinner = VariableHelper.getExpectedWinner(variable);
        if(expectedWinner != null) {
            if(!(event instanceof WinnerValue)) {
                AppLog.errorForced(tag, strings[27] + Flags.describe(name) + strings[20]);
                sessionHolder.getErrorReporter().logEvent(ErrorCode.VARIABLE_ERROR);
                return defaultWrapper;
            } else {
                String winnerId = ((WinnerValue) event).getWinnerId();
                if(!expectedWinner.equals(winnerId)) {
                    AppLog.errorForced(tag, strings[30] + Flags.describe(name) + strings[21] + winnerId  + strings[24]);
                    sessionHolder.getErrorReporter().logEvent(ErrorCode.VARIABLE_ERROR);
                    return defaultWrapper;
                }
            }
        }
        // Enrollment happens before the value is chosen, so a variable that resolves to its
        // default is still enrolled.
        engine.enrollInExperiment(name);

        // Example: if isDefault is true and mode is 0, the caller gets defaultWrapper; if mode is
        // non-zero, or isDefault is false, it gets the engine's value cast to T.
        T returnValue = event.isDefault()? (ConfigProvider.mode != 0? (T) event.getValue(): defaultWrapper): (T) event.getValue();
        AppLog.infoForced(tag, strings[31] + Flags.describe(name) + strings[29] + returnValue + "");
        return returnValue;
    }

    /**
     * Each attribute-changing method updates the engine first and then calls sendKeys when a
     * config store exists, so the store sees the new state.
     */
    public void saveValues(Map<String, Object> userState) {
        engine.setUserAttributes(userState);

        ConfigStore configStore = getConfigStore();
        if (configStore != null) {
            configStore.sendKeys();
        }
    }

    public void saveValue(AttributeType attributeType, String key, Object value) {
        engine.setAttribute(attributeType, key, value);

        ConfigStore configStore = getConfigStore();
        if (configStore != null) {
            configStore.sendKeys();
        }
    }

    public void saveValuesFor(AttributeType attributeType, Map<String, Object> values) {
        engine.updateAttributes(attributeType, values);

        ConfigStore configStore = getConfigStore();
        if (configStore != null) {
            configStore.sendKeys();
        }
    }

    public void clearValues(AttributeType attributeType) {
        engine.clearAttribute(attributeType);

        ConfigStore configStore = getConfigStore();
        if (configStore != null) {
            configStore.sendKeys();
        }
    }

    public Map<String, Object> getValues(AttributeType attributeType) {
        return engine.getAttributesFor(attributeType);
    }

    public Object getValue(String key) {
        // Shortcut for getScopedValue in the AttributeType.c scope.
        return getScopedValue(AttributeType.c, key);
    }

    public Object getScopedValue(AttributeType attributeType, String key) {
        return engine.getAttribute(attributeType, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return engine.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        return engine.getInstantUpdateInfos();
    }

    public Map<Long, Map<String, Object>> getTestMetadata() {
        return engine.getTestMetadata();
    }

    public void setUserIdentifier(String identifier) {
        // A null identifier is logged with a substitute text but is still stored and passed to the
        // engine unchanged.
        Monitor.log(strings[5] + (identifier == null ? strings[6] : identifier));
        // Persisted through the app context before the engine is updated.
        ContextHelper.storeCustomerUserId(appContext, identifier);
        engine.setUserId(identifier);
    }

    public String getDeviceId() {
        return engine.getDeviceId();
    }

    public String getAppVersion() {
        return ContextHelper.getAppVersion(appContext);
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        // Replaces any previously held run listener in both the mirror and the engine.
        listeners.experimentRunListener = listener;
        engine.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        listeners.testRunListener = listener;
        engine.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        listeners.enrollmentListener = listener;
        engine.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        // Added to a collection, so repeated calls register several listeners; removal below
        // undoes one add in both places.
        listeners.experimentsProcessedListeners.add(listener);
        engine.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        listeners.experimentsProcessedListeners.remove(listener);
        engine.removeExperimentsProcessedListener(listener);
    }

    /**
     * Each property needs a non-null value and a key in knownKeys, or a RequestException naming
     * the key is thrown.
     */
    public static void validateProperties(Properties opts) throws RequestException {
        int mode = ConfigProvider.mode;
        for (Enumeration<?> e = opts.propertyNames(); e.hasMoreElements(); ) {
            final String prop = (String) e.nextElement();
            final String value = opts.getProperty(prop);
            if (value == null || !(knownKeys.contains(prop))) {
                throw new RequestException(strings[18] + prop);
            }
            // Mutates the caller's Properties: values are stored back trimmed, so later getters
            // read trimmed text.
            opts.setProperty(prop, value.trim());
            // With a non-zero mode only the first enumerated property is validated and trimmed.
            if (mode != 0) {
                break;
            }
        }
    }

    public static String getEnvironmentKey(final Properties properties) throws RequestException {
        // An explicit setting takes priority; otherwise a named choice is translated through
        // environmentKeys, and null is returned when neither is present.
        if (properties.containsKey(strings[7])) {
            return properties.getProperty(strings[8]);
        } else {
            return lookupMapped(properties, strings[9], environmentKeys);
        }
    }

    public static String getServerUrl(final Properties properties) throws RequestException {
        // Same pattern as getEnvironmentKey. A RequestException from lookupMapped also surfaces in
        // getRefreshIntervalMs and getTimeoutMs, which call this first.
        if (properties.containsKey(strings[3])) {
            return properties.getProperty(strings[2]);
        } else {
            return lookupMapped(properties, strings[4], serverUrls);
        }
    }

    public static String getRegion(final Properties properties) throws RequestException {
        // Same pattern, using the regions map.
        if (properties.containsKey(strings[15])) {
            return properties.getProperty(strings[17]);
        } else {
            return lookupMapped(properties, strings[16], regions);
        }
    }

    /**
     * Returns null when src is absent, and throws when src is present but its value is not a map
     * key; only a known value yields the mapped result.
     */
    private static String lookupMapped(final Properties properties, final String src, final Map<String, String> map) throws RequestException {
        if(properties.containsKey(src)) {
            final String key = properties.getProperty(src);
            if (!map.containsKey(key)) {
                throw new RequestException(strings[0] + src + strings[1] + key);
            }
            return map.get(key);
        } else {
            return null;
        }
    }

    /**
     * Returns null unless a server URL resolves, and also when the interval property is absent.
     */
    public static Long getRefreshIntervalMs(final Properties properties) throws RequestException {
        if(getServerUrl(properties) == null) {
            return null;
        } else {
            final String property = properties.getProperty(strings[13]);
            if (property != null) {
                try {
                    Long refreshIntervalMs = Long.parseLong(property);
                    if (refreshIntervalMs == null) {
                        return null;
                    }

                    // Values below 3000 are raised with a warning: "1500" and "-1" both give 3000,
                    // "5000" gives 5000, and "abc" throws RequestException.
                    if (refreshIntervalMs < 3000L) {
                        AppLog.warningForced(tag, strings[11]);
                        return 3000L;
                    }

                    return refreshIntervalMs;
                } catch (NumberFormatException e) {
                    throw new RequestException(strings[12]);
                }
            }
            return null;
        }
    }

    /**
     * Same rules as getRefreshIntervalMs for its own property: no server URL means null, and
     * values below 3000 are clamped.
     */
    public static Long getTimeoutMs(final Properties properties) throws RequestException {
        if(getServerUrl(properties) == null) {
            return null;
        } else {
            final String property = properties.getProperty(strings[71]);
            if (property != null) {
                try {
                    Long timeoutMs = Long.parseLong(property);
                    if (timeoutMs == null) {
                        return null;
                    }

                    if (timeoutMs < 3000L){
                        AppLog.warningForced(tag, strings[73]);
                        return 3000L;
                    }

                    return timeoutMs;
                } catch (NumberFormatException e) {
                    throw new RequestException(strings[72]);
                }
            }
            return null;
        }
    }

    /**
     * Returns null when the property is absent. Boolean.valueOf is true only for "true" in any
     * letter case, so every other value gives false.
     */
    public static Boolean getRolloutSetting(final Properties properties) {
        final String property = properties.getProperty(strings[14]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return null;
    }

    public static String getDashboardUrl(final Properties properties) {
        // Returns the raw value, or null when unset; no validation or trimming happens beyond
        // validateProperties.
        return properties.getProperty(strings[10], null);
    }

    public static boolean isExplicitEnablingRequired(final Properties properties) {
        // The empty default makes an absent property read as false.
        final String property = properties.getProperty(strings[32], "");

        if (property != null) {
            return Boolean.valueOf(property);
        }

        return false;
    }

    public static boolean isEnabledFlag(final Properties properties) {
        // Same rule: absent or anything other than "true" in any case gives false.
        final String property = properties.getProperty(strings[19], "");

        if (property != null) {
            return Boolean.valueOf(property);
        }

        return false;
    }

    public void startUp() {
        // Uses the stores, context and session holder captured at construction.
        initialize(primaryStore, secondaryStore, appContext, sessionHolder);
    }

    /**
     * Stores are flushed first, then storage files are initialised, stale caches removed, and the
     * recorder given a cache store built from the same context.
     */
    public static void initialize(StoreProvider primaryStore, StoreProvider secondaryStore, Context appContext,
                                  ConfigProvider sessionHolder) {

        prepareStores(primaryStore, secondaryStore);

        Storage.getInstance().initFiles(appContext);
        ApptimizeCache.cleanStaleCaches(appContext, sessionHolder);
        Recorder.setup(CacheStore.create(appContext));
    }

    public static void prepareStores(StoreProvider primaryStore, StoreProvider secondaryStore) {
        // Disk writes are temporarily allowed under StrictMode for the flushes, and the previous
        // policy is restored in finally even if a flush throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            primaryStore.getStore().flush();
            secondaryStore.getStore().flush();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    ApptimizeListeners getListeners() {
        return listeners;
    }

    String getUserId() {
        return engine.getUserId();
    }

    EventTracker getEventTracker() {
        // Exposes the engine's uploader field directly instead of going through an engine method.
        return engine.uploader;
    }

    ErrorReporter getErrorReporter() {
        return sessionHolder.getErrorReporter();
    }

    public void tearDown() {
        // The engine is shut down before the config store, and the config store only if it exists.
        engine.shutdown();
        if (configStore != null) {
            configStore.shutdown();
        }
    }

    public RuntimeException runTest(ApptimizeTest test, String testName, String methodName) {
        // Always supplies a code block, so invokeTest logs the run and enrolls through the engine
        // before invoking methodName.
        ErrorEvent codeBlock = new ErrorEvent(testName, methodName, false, null, null);

        return invokeTest(test, codeBlock, testName, engine);
    }

    // Single-character input gets its first character masked before decoding
    private static char[] chars(String s) {
        char[] result = s.toCharArray();
        // Empty input is returned at once, so decode receives an empty array and returns an empty
        // string.
        if (result.length == 0) return result;
        // After the empty check the loop body runs once: arrays of two or more characters return
        // unchanged, and a single character falls through to the mask.
        int length;
        do {
            length = result.length;
            if (length >= 2) {
                return result;
            }
        } while (length == 0);
        result[0] ^= 0x69;
        return result;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        if (length == 0) return "";
        int i = 0;
        do {
            int key;
            // The key cycles by position, so characters 0, 5, 10 use the first key, character 7
            // uses the third key, and so on.
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 105;
                    break;
            }
            // Modifies the array in place, so the caller's char array holds the decoded text
            // afterwards.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
