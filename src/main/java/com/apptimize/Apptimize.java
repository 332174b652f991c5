/*
 * Static facade that the app calls. setup builds every collaborator once and publishes the result
 * as activeInstance. The other methods either forward to that instance or, when it is null, fall
 * back to defaults or store the value as pending. setup reads the pending customer id, user
 * attributes and listeners, so values set before setup reach the new instance. Tracking, flushing,
 * metadata updates, offline mode, reinitialize and shutdown are wrapped as tasks and handed to
 * TaskDispatcher.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The SDK's public entry point: setup, variables, tests, events and listeners.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    // Opaque control-flow flags
    static int flowFlag;
    static int controlFlag;

    private static final String EXPERIMENT_DATABASE = "apptimize";
    private static final String OVERRIDE_DATABASE = "apptimize_override";

    static ConfigProvider runtime;
    /**
     * Set by initializeInstance. While it is non-null, setup logs a warning and returns.
     */
    static ApptimizeCore activeInstance;
    static ApptimizeCache cache;
    static ConnectivityChecker connectivity;
    static ApptimizeOptions options;
    static SamplingRule samplingRule;
    static Tracker metadataTracker;
    /**
     * Has a count of one and is released the first time the engine reports a non-null state; later
     * reports do not change it.
     */
    static CountDownLatch metadataLatch = new CountDownLatch(1);
    // user attributes and the customer user id set before setup
    static Map<String, Object> pendingUserAttributes = new HashMap<>();
    /**
     * Read once by setup, where it takes precedence over the customer id stored on the device.
     */
    static String pendingCustomerUserId;
    static final Map<String, String> experimentVariationMethods = new HashMap<>();
    /**
     * The listener setters always update this, whether or not an instance exists. It is passed to
     * initializeInstance, so a newly built instance starts with these listeners.
     */
    private static final ApptimizeListeners pendingListeners = new ApptimizeListeners();

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED, EXPERIMENT_STOPPED, EXPERIMENT_WINNER_SELECTED, VARIANT_CHANGED, OTHER
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    /**
     * Holds the class lock for its whole run, as the static setters do. A setter call therefore
     * either lands in the pending state before setup reads it, or reaches the instance after it is
     * published.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions apptimizeOptions,
                                          Properties properties) {
        // Taken before any work, so the startup timer measures the whole of setup.
        long startMillis = System.currentTimeMillis();
        if (activeInstance != null) {
            AppLog.warningForced(TAG, "Apptimize is already set up");
            return;
        }
        // These checks, like the later ones, log and return instead of throwing, and
        // activeInstance stays null.
        if (appKey == null || appKey.length() == 0) {
            AppLog.errorForced(TAG, "Apptimize needs an app key");
            return;
        }
        Context appContext = context.getApplicationContext();
        options = apptimizeOptions != null ? apptimizeOptions : new ApptimizeOptions();
        Properties customerConfig = properties != null ? properties : new Properties();
        // Applied before validation, so messages logged during the rest of setup follow the app's
        // chosen level.
        if (options.getLogLevel() != null) {
            AppLog.setLogLevel(options.getLogLevel());
        }
        try {
            ApptimizeCore.validateProperties(customerConfig);
        } catch (RequestException e) {
            AppLog.errorForced(TAG, "Apptimize is not set up: invalid properties", e);
            return;
        }
        samplingRule = new SamplingRule(ApptimizeCore.getRolloutSetting(customerConfig));

        // runtime is built before Storage, DeviceIds and the cache because each of them takes it
        // as an argument.
        runtime = new ConfigProvider(appContext, ContextHelper.hasActivityInOtherProcess(appContext));
        Storage.initialize(runtime);
        DeviceIds.load(appContext, runtime);
        cache = new ApptimizeCache(appContext, runtime, ApptimizeCore.isEnabledFlag(customerConfig),
                ContextHelper.isDebugBuild(appContext, runtime));
        // When this returns true, setup stops here, before the connectivity checker and the
        // instance are created.
        if (cache.logWithLevel(ApptimizeOptions.LogLevel.WARNING, TAG, "setup")) {
            return;
        }
        connectivity = new ConnectivityChecker(appContext);
        StartupTimer.instance.recordStart(startMillis, android.os.Process.getStartUptimeMillis(),
                ContextHelper.hasWindowFocus(appContext), true);

        try {
            final String processName = ContextHelper.getProcessName(appContext, runtime);
            // A customer id set before setup wins over the one stored on the device.
            final UserManager userManager = new UserManager(pendingCustomerUserId != null ? pendingCustomerUserId : ContextHelper.getStoredCustomerUserId(appContext));
            // prepareUser and the engine built later receive the same user id from userManager.
            prepareUser(appContext, processName, userManager.getUserId());

            final ClientSettings config = createClientSettings(customerConfig);
            final AppInfo appInfo = new AppInfo(ContextHelper.getDeviceModel(), ContextHelper.getSdkVersion());
            final RemoteConfigClient remoteConfigClient = new RemoteConfigClient(config, new SecureRandom(), appInfo, appKey, runtime, connectivity);
            final SnapshotSource snapshotSource = new SnapshotSource(runtime, PropertyReader.readSnapshotSettings(customerConfig));
            initializeInstance(appContext, appKey, processName, remoteConfigClient, userManager, pendingListeners, customerConfig, snapshotSource);
        } catch (ApptimizeException e) {
            AppLog.errorForced(TAG, "Apptimize is not set up", e);
            return;
        }
        StartupTimer.instance.recordEnd(System.currentTimeMillis());

        // Dispatched last, with the options that carry the metadata timeout, so the wait starts
        // only after the instance is published.
        TaskDispatcher.dispatch(new WaitForMetadataTask(options,
                new Reason("The experiment metadata did not arrive within the timeout")));
    }

    // Prepares this process and user before an instance is created
    static void prepareUser(Context context, String processName, String userId) {
        FileLogger.init(runtime, context);
        AppLog.verbose(TAG, "Starting in process " + processName);
        UserStateManager.initialize(context, userId, samplingRule);
    }

    // Server settings from the app's properties
    static ClientSettings createClientSettings(Properties properties) throws ApptimizeException {
        try {
            return new ClientSettings(ApptimizeCore.getServerUrl(properties), ApptimizeCore.getRegion(properties),
                    ApptimizeCore.getEnvironmentKey(properties), ApptimizeCore.getRefreshIntervalMs(properties),
                    ApptimizeCore.getTimeoutMs(properties));
        } catch (RequestException e) {
            // Wrapping the error in the checked ApptimizeException lets setup's single catch
            // handle invalid server settings.
            throw new ApptimizeException("Invalid server settings", e);
        }
    }

    static void initializeInstance(Context context, String apiKey, String processName,
                                   RemoteConfigClient remoteConfigClient, UserManager userManager,
                                   ApptimizeListeners listeners, Properties properties,
                                   SnapshotSource snapshotSource) throws ApptimizeException {
        // Every collaborator below takes runtime, so a missing one is reported as
        // ApptimizeException before anything is built.
        if (runtime == null) {
            throw new ApptimizeException("Apptimize runtime is missing");
        }
        try {
            StoreProvider primaryStore = new StoreProvider(context, EXPERIMENT_DATABASE);
            StoreProvider secondaryStore = new StoreProvider(context, OVERRIDE_DATABASE);
            String environmentKey = readEnvironmentKey(properties);

            UiThreadRunner uiRunner = new UiThreadRunner();
            ImageLoader imageLoader = new ImageLoader(context, uiRunner, ExecutorHolder.shared, new ExecutorConfig(), runtime);
            List<BitmapSource> attachmentSources = new ArrayList<BitmapSource>();
            attachmentSources.add(imageLoader);

            DataUploader uploader = new DataUploader(remoteConfigClient, snapshotSource, runtime);
            // The engine receives a copy of pendingUserAttributes, so entries added to the pending
            // map afterwards do not reach it. Once the instance is published, setUserAttribute
            // sends values to the instance instead.
            Engine engine = new Engine(new StateTracker(primaryStore, runtime, false), new EventSink(primaryStore, runtime),
                    new CustomAttributeRecords(null), new VersionedStore(primaryStore, runtime), new AttributeStore(),
                    new FeatureToggleStore(primaryStore, runtime), new TagRegistry(null), new EnrollmentTracker(runtime),
                    listeners.experimentRunListener, listeners.testRunListener, listeners.enrollmentListener,
                    listeners.experimentsProcessedListeners, new CustomDataProvider(runtime), apiKey, environmentKey,
                    userManager.getUserId(), new HashMap<String, Object>(pendingUserAttributes), new HashMap<String, Object>(),
                    primaryStore, secondaryStore, new AttachmentSourceGroup(attachmentSources), uploader, context, runtime,
                    snapshotSource, Config.verbose, true, true, false);
            // A null state is ignored, so only real data releases anyone waiting on metadataLatch.
            engine.addDataListener(state -> {
                if (state != null) {
                    metadataLatch.countDown();
                }
            });
            runtime.getErrorReporter().setListener(engine);

            String dashboardUrl = ApptimizeCore.getDashboardUrl(properties);
            // The last argument is true exactly when no dashboard URL is configured.
            ConfigStore configStore = new ConfigStore(apiKey, environmentKey, DeviceIds.getDeviceId(), dashboardUrl,
                    new WebSocketRequestFactory(), engine, uploader, runtime, dashboardUrl == null);

            ActivityTracker activityTracker = ActivityTracker.get(context);
            ActivityLifecycleTracker foregroundTracker = new ActivityLifecycleTracker(activityTracker, runtime, cache);
            foregroundTracker.addListener(uploader);
            configStore.observe(foregroundTracker);
            ActivityViewTracker viewTracker = new ActivityViewTracker(context.getClassLoader(), activityTracker, configStore,
                    runtime, engine, uiRunner, imageLoader, ApptimizeCore.isExplicitEnablingRequired(properties));
            // Every engine data update asks the view tracker to post a view update.
            engine.addDataListener(state -> viewTracker.postUpdate());

            ApptimizeCore core = new ApptimizeCore(engine, configStore, runtime, context, apiKey, primaryStore,
                    secondaryStore, options, properties, cache.isActive());
            core.listeners = listeners;
            // Published before startUp, configStore.start and the metadata fetch run.
            activeInstance = core;
            core.startUp();
            cache.reportPending(runtime);
            configStore.start();
            // Must be assigned before fetchMetadata, which reads this field and does nothing while
            // it is null.
            metadataTracker = new Tracker(remoteConfigClient, engine, runtime, snapshotSource);
            fetchMetadata();
            foregroundTracker.addListener(metadataTracker);
            AppLog.infoForced(TAG, "Apptimize is set up in process " + processName);
        } catch (RuntimeException e) {
            throw new ApptimizeException("Apptimize could not start", e);
        }
    }

    private static String readEnvironmentKey(Properties properties) throws ApptimizeException {
        try {
            return ApptimizeCore.getEnvironmentKey(properties);
        } catch (RequestException e) {
            throw new ApptimizeException("Invalid environment", e);
        }
    }

    // Fetches the published metadata off the calling thread
    static void fetchMetadata() {
        // Copied to a local so the background task uses the tracker present at call time, even if
        // the field is replaced later.
        final Tracker tracker = metadataTracker;
        if (tracker != null) {
            ExecutorHolder.shared.execute(() -> tracker.fetch());
        }
    }

    static <T> T resolveValue(ApptimizeVar<T> variable, ApptimizeOptions apptimizeOptions) {
        ApptimizeCore core = activeInstance;
        // Without an instance, the variable's default is returned.
        return core == null ? VariableHelper.getDefault(variable) : core.getVariable(variable);
    }

    static void handleUnsupported(String message) {
        AppLog.errorForced(TAG, message);
    }

    static void handleDisabled() {
        AppLog.warningForced(TAG, "Apptimize is disabled on this device");
        // Dispatches the same request that shutdown does.
        TaskDispatcher.dispatch(new ReinitializeRequest(false));
    }

    public static Double getDouble(String name, double defaultValue) {
        // A new provider is built for every call, carrying the name, the default and the current
        // options.
        return new DoubleVariableProvider(defaultValue, name, options).get();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new TestInfoProvider(options).get();
    }

    public static String getUserId() {
        return new SyncStringFetcher().get();
    }

    public static void runTest(String testName, ApptimizeTest test) {
        ApptimizeCore core = activeInstance;
        // The test runs only through the instance, and any error it returns is rethrown on the
        // caller's thread. Without an instance, baseline runs directly.
        RuntimeException error = core == null ? null : core.runNamedTest(testName, test);
        if (core == null) {
            test.baseline();
        } else if (error != null) {
            throw error;
        }
    }

    public static void setVariationMethod(String experimentName, String variationMethodName) {
        TaskDispatcher.dispatch(new VariationRegistration(experimentName, variationMethodName));
    }

    public static void trackVariant(long variantId) {
        TaskDispatcher.dispatch(new VariantTrackingRequest(variantId));
    }

    public static void sendTrackingData() {
        TaskDispatcher.dispatch(new FlushEventsRequest());
    }

    public static void updateMetadata() {
        TaskDispatcher.dispatch(new ScheduleTask());
    }

    public static void setOffline(boolean offline) {
        TaskDispatcher.dispatch(new OfflineModeTask(offline));
    }

    public static void reinitialize() {
        // The true flag here, against false in shutdown, is the only difference between the two
        // requests.
        TaskDispatcher.dispatch(new ReinitializeRequest(true));
    }

    public static void shutdown() {
        TaskDispatcher.dispatch(new ReinitializeRequest(false));
    }

    public static synchronized void setCustomerUserId(String userId) {
        // Before setup, the id is stored as pending and read by setup. Afterwards it goes straight
        // to the instance, and the pending value is left unchanged.
        if (activeInstance != null) {
            activeInstance.setUserIdentifier(userId);
        } else {
            pendingCustomerUserId = userId;
        }
    }

    /**
     * Before setup, the value joins the pending map that setup copies into the engine; a repeated
     * key keeps the last value.
     */
    public static synchronized void setUserAttribute(String key, Object value) {
        if (activeInstance != null) {
            activeInstance.saveValue(AttributeType.c, key, value);
        } else {
            pendingUserAttributes.put(key, value);
        }
    }

    public static synchronized void setOnExperimentRunListener(OnExperimentRunListener listener) {
        // Replaces any earlier listener in the pending set and also passes it to a running
        // instance, so a later instance built from pendingListeners gets it too.
        pendingListeners.experimentRunListener = listener;
        if (activeInstance != null) {
            activeInstance.addExperimentRunListener(listener);
        }
    }

    public static synchronized void setOnTestRunListener(OnTestRunListener listener) {
        pendingListeners.testRunListener = listener;
        if (activeInstance != null) {
            activeInstance.addTestRunListener(listener);
        }
    }

    public static synchronized void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        pendingListeners.enrollmentListener = listener;
        if (activeInstance != null) {
            activeInstance.addEnrollmentListener(listener);
        }
    }

    public static synchronized void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // Added to a list, so adding the same listener twice keeps two entries.
        pendingListeners.experimentsProcessedListeners.add(listener);
        if (activeInstance != null) {
            activeInstance.addExperimentsProcessedListener(listener);
        }
    }

    public static synchronized void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // List remove drops only the first matching entry.
        pendingListeners.experimentsProcessedListeners.remove(listener);
        if (activeInstance != null) {
            activeInstance.removeExperimentsProcessedListener(listener);
        }
    }
}
