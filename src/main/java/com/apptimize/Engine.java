/*
 * Coordinates experiment enrollment, event and metric tracking, and data upload for one user. The
 * constructor wires the stores, the config sync manager and the uploader together, merges the
 * initial attributes, and runs or defers an initial refresh task. Public calls take this object's
 * monitor, return early after shutdown, update the attribute, metric and event stores, then
 * schedule an upload. Config fetches go through configSync with a fresh Assignment from
 * buildSnapshot. Listener callbacks are gathered under the lock but posted to the main thread
 * afterward, and both info caches are cleared whenever enrollment changes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Engine {
    /**
     * Indexed by fixed position throughout the class (0 to 80), so the table must keep its order
     * and its 81 entries.
     */
    private static final String[] STRINGS;
    private static final String TAG = Engine.class.getSimpleName();

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each entry is transformed on its own and keeps its slot, so STRINGS[n] is always the
        // result for encoded[n].
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // Each character is XORed with a key that repeats every five characters.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key restarts at position 0 for every string; a 7-character string uses the five
            // keys in order and then the first two again.
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned so that equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Initial refresh work kept between the constructor and runPendingTask when it is deferred;
     * reset to null once it has run or been dropped.
     */
    private BaseTask pendingTask;
    /**
     * Persisted snapshot store, read and rewritten by updateTestIds and updateConfig and read by
     * getStateVersion.
     */
    private final StateTracker stateSource;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners;
    final DataUploader uploader;
    private final AppEnvironment environment;
    private final CustomDataProvider customDataProvider;
    private final Context context;
    private final AttributeStore attributeStore;
    private final TagRegistry tagRegistry;
    private final FeatureToggleStore featureFlags;
    private final EnrollmentTracker enrollmentTracker;
    private final VersionedStore metricsRecorder;
    final EventSink dataSink;
    private final CustomAttributeRecords customAttributes;
    private final boolean autoRefresh;
    final boolean loggingEnabled;
    private final String environmentKey;
    /**
     * Ids enrolled under the current state. applyState clears the set, and a false result from add
     * marks a test as already enrolled, so it is not recorded twice.
     */
    private final Set<Long> enrolledIds;
    private final ConfigSyncManager configSync;
    private final SerialTaskExecutor taskExecutor;
    InstantUpdateTracker instantUpdateTracker;
    private SnapshotSource snapshotSource;

    private LogWrapper eventProxy;
    /**
     * Running total of the changes passed to a(); when it returns to zero under a local config,
     * configSync.retry is called.
     */
    private int pendingCount;
    private ConfigProvider configProvider;
    /**
     * Volatile so that the unsynchronized early checks in methods such as recordMetric see the
     * value written by shutdown().
     */
    volatile boolean shutdown;

    private boolean cacheEnabled;

    /**
     * Both hooks must be non-null, and autoRefresh must be true, before invokeTrackingHooks calls
     * them.
     */
    private Method trackAttributeMethod = null;
    private Method setEnrolledTestsMethod = null;

    /**
     * Copy-on-write lists, so iterating over listeners while notifying them tolerates listeners
     * being added at the same time.
     */
    List<EngineDataListener> dataListeners =
            new CopyOnWriteArrayList<EngineDataListener>();
    private List<EngineEventListener> eventListeners = new CopyOnWriteArrayList<EngineEventListener>();

    /**
     * Built lazily by getTestInfos and getInstantUpdateInfos; set back to null whenever enrollment
     * changes or experiments are processed.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateCache = null;
    private String userId;
    /**
     * Test ids passed to every fetch; seeded from the stored snapshot's active ids and written
     * back by updateTestIds.
     */
    private final Set<Long> watchedTestIds;
    /**
     * Null until applyState reads the config; while null, trackEvent tells the sink to allow all
     * types and filterEventProperties keeps every entry.
     */
    private Set<EventType> allowedEventTypes = null;

    public Engine(StateTracker stateSource, EventSink dataSink, CustomAttributeRecords customAttributes, VersionedStore metricsRecorder,
              AttributeStore attributeStore, FeatureToggleStore featureFlags,
              TagRegistry tagRegistry, EnrollmentTracker enrollmentTracker,
              Apptimize.OnExperimentRunListener experimentRunListener,
              Apptimize.OnTestRunListener testRunListener,
              Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
              List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
              CustomDataProvider customDataProvider, String applicationKey,
              String environmentKey, String userId,
              Map<String, Object> userAttributes, Map<String, Object> restoredState, StoreProvider primaryStore, StoreProvider secondaryStore,
              AttachmentSourceGroup attachmentStore, DataUploader uploader, Context context,
              ConfigProvider configProvider, final SnapshotSource snapshotSource, boolean loggingEnabled,
              boolean autoRefresh, boolean cacheEnabled, boolean deferPendingTask) {
        enrolledIds = new HashSet<Long>();

        this.environment = configProvider.getEnvironment();

        this.stateSource = stateSource;
        this.dataSink = dataSink;
        this.customAttributes = customAttributes;
        this.metricsRecorder = metricsRecorder;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.tagRegistry = tagRegistry;
        this.enrollmentTracker = enrollmentTracker;
        this.customDataProvider = customDataProvider;
        this.environmentKey = environmentKey;
        this.userId = userId;
        this.uploader = uploader;
        this.context = context;
        this.configProvider = configProvider;
        this.experimentRunListener = experimentRunListener;
        // Copied into its own copy-on-write list, so later add and remove calls leave the caller's
        // list untouched and notifyExperimentsProcessed can snapshot it under the lock.
        this.experimentsProcessedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();

        if (experimentsProcessedListeners != null)
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);

        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.loggingEnabled = loggingEnabled;
        this.snapshotSource = snapshotSource;
        this.autoRefresh = autoRefresh;

        this.cacheEnabled = cacheEnabled;

        // Shared by every queueEventAsync call, so queued event work goes through a single
        // executor.
        taskExecutor = new SerialTaskExecutor(ExecutorHolder.executor);

        // Runs before the tracker and proxy are built; the hooks stay null when the hook class or
        // its methods are absent.
        loadReflectiveHooks();
        this.instantUpdateTracker = new InstantUpdateTracker(this);
        this.instantUpdateTracker.reset();

        try {
            // If the method lookup throws NoSuchMethodException, the error is logged and
            // eventProxy is left unassigned.
            eventProxy =
                    new MethodInvoker(this).registerMethod(STRINGS[31], Engine.class.getDeclaredMethod("",
                                                                            Integer.class)).createProxy(configProvider.getConfig());
        } catch (NoSuchMethodException e) {
            AppLog.error(TAG, STRINGS[32], e);
        }

        tagRegistry.addListener(new TagChangeListener(this));
        // Listeners that configSync receives alongside the stores: the snapshot source, the tag
        // registry's config-tags listener and the attachment store.
        List payloadListeners = new ArrayList();
        payloadListeners.add(new SnapshotSourceLoadListener(snapshotSource));
        payloadListeners.add(tagRegistry.configTagsListener());
        payloadListeners.add(attachmentStore);
        this.configSync = new ConfigSyncManager(stateSource, primaryStore, secondaryStore, payloadListeners, this, snapshotSource,
                                 featureFlags, environmentKey, userId, applicationKey, configProvider, tagRegistry.getIdentity());
        // Gives the uploader a reference back to this engine.
        uploader.setEngine(this);
        configSync.addListener(new EngineStateListener(this));

        // Only one merge needs to report a change. User attributes (group c) are tried first, and
        // restoredState (group d) is merged only when that first merge returned false.
        boolean attributesStored = false;
        if (attributeStore.merge(AttributeType.c, userAttributes)) {
            attributesStored = true;
        } else if (attributeStore.merge(AttributeType.d, restoredState)) {
            attributesStored = true;
        }

        // Report the enrolled tests if the initial attributes were stored
        if (attributesStored) {
            // Each snapshot pairs a test id with its cycle and variant id, or with -1 for both
            // when the test is not found.
            List<TestSnapshot> attributeData = new LinkedList<TestSnapshot>();
            for (long testId : getEnrolledIds()) {
                attributeData.add(getTestSnapshot(testId));
            }
            dataSink.recordEnrollments(getEnrolledIds(), attributeData);
        }

        // Runs below, or later from runPendingTask() when deferred.
        pendingTask = new InitialRefreshTask(this);

        // A stored snapshot means an earlier session exists; its active ids become the watched
        // set, while a first run starts with an empty set.
        StateSnapshot currentState = stateSource.getStored();
        if (currentState != null) {
            this.watchedTestIds = currentState.getActiveIds();
            AppLog.error(TAG, STRINGS[30] + watchedTestIds.toString());
        } else {
            this.watchedTestIds = new HashSet<Long>();
        }
        // Deferral applies only when stored state exists; on a first run the initial refresh
        // always executes here.
        if (deferPendingTask && currentState != null) {
            return;
        }
        pendingTask.run();
        pendingTask = null;
    }

    /**
     * Runs the deferred initial refresh at most once. If an experiment state already exists, the
     * task is dropped instead, and in every case pendingTask ends up null so later calls do
     * nothing.
     */
    public void runPendingTask() {
        if(getState() != null) {
            pendingTask = null;
            return;
        }
        if (pendingTask != null) {
            pendingTask.run();
        }
        pendingTask = null;
    }

    /**
     * Reports every live experiment in the given state as unenrolled with reason
     * CUSTOMER_USER_ID_CHANGED; a null state has nothing to report.
     */
    private void unenrollAllForUserChange(ExperimentState currentState) {
        if (currentState == null) {
            return;
        }
        // User change, so unenroll from all prior experiments.
        for (ExperimentVariant experiment : currentState.getVariantEntries(currentState.getLiveExperiments())) {
            unenrollTest(experiment, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Reports the enrollment differences between the two states through an adapter bound to this
     * engine; setUserId passes null as the old state.
     */
    void transferState(ExperimentState oldState, ExperimentState newState) {
        ExperimentState.notifyEnrollmentChanges(oldState, newState, new EnrollmentListenerAdapter(this));
    }

    final synchronized void scheduleRefresh() {
        processRequest(new RefreshDoneTask(this));
    }

    /**
     * Sends the current metrics snapshot, the watched ids, the cache flag and a fresh Assignment
     * to configSync. callbackTask is wrapped in a FetchDoneTask that also holds that same snapshot
     * for when the fetch completes.
     */
    synchronized void processRequest(BaseTask callbackTask) {
        final Snapshot currentState = metricsRecorder.getSnapshot();

        configSync.fetchConfig(currentState, watchedTestIds, cacheEnabled, buildSnapshot(),
                     new FetchDoneTask(this, currentState,
                            callbackTask));
    }

    synchronized void handleSyncResult(final Snapshot currentState) {
        AppLog.info(TAG, STRINGS[1]);

        ExperimentState state = getState();
        if (state != null) {
            enrollmentTracker.updateLiveTests(state);
        }
        // Uploads at once when the synced version is newer than the last recorded one or events
        // are pending; version 5 against a last version of 4 uploads even with no pending events.
        if (currentState.getVersion() > metricsRecorder.getLastVersion() || dataSink.hasPendingEvents()) {
            uploader.uploadNow();
        }
    }

    synchronized void queueEvent(ExperimentStateSource config, String trigger, String eventName, boolean forceEval) {
        if (shutdown)
            return;
        configSync.recordEventInternal(config, trigger, eventName, forceEval, metricsRecorder.getSnapshot(), watchedTestIds,
                     cacheEnabled, buildSnapshot(), null);
    }

    /**
     * Returns immediately; QueueEventTask calls queueEvent later on taskExecutor with the same
     * arguments.
     */
    void queueEventAsync(final ExperimentStateSource config, final String trigger, final String eventName, final boolean forceEval) {
        taskExecutor.submit(new QueueEventTask(this, config,
                trigger, eventName, forceEval));
    }

    /**
     * Unlike queueEvent, this goes through recordEvent with a callback and no forceEval flag.
     */
    public synchronized void queueEventWithCallback(ExperimentStateSource config, String trigger, String eventName, BaseTask callbackTask) {
        if (shutdown)
            return;
        configSync.recordEvent(config, trigger, eventName, metricsRecorder.getSnapshot(), watchedTestIds, this.cacheEnabled,
                     buildSnapshot(), callbackTask);
    }

    public synchronized void dispatchEvent(ExperimentStateSource config) {
        if (shutdown)
            return;
        configSync.sendConfigUpdate(config);
    }

    public synchronized void flushEvents() {
        if (shutdown)
            return;
        configSync.restoreLive();
    }

    synchronized void applyState(boolean clearAllExistingState, final Snapshot currentState) {
        // The config's enabled features become the allowed event types, which trackEvent and
        // filterEventProperties check later.
        this.allowedEventTypes = this.snapshotSource.getConfig().getEnabledFeatures();

        dataSink.setAllowedTypes(allowedEventTypes);

        // Clearing lets enrollInExperiment and updateEnrollmentForTest record each test again
        // under the new state.
        enrolledIds.clear();

        List<TestSnapshot> testSnapshots = new LinkedList<TestSnapshot>();
        for (long id : getEnrolledIds()) {
            testSnapshots.add(getTestSnapshot(id));
        }

        // When all existing state is being cleared, -1 is recorded in place of the config version.
        if (clearAllExistingState) {
            dataSink.recordEnrollments(-1, getEnrolledIds(), testSnapshots);
        } else {
            dataSink.recordEnrollments(getCurrentState().getConfig().getVersion(), getEnrolledIds(), testSnapshots);
        }

        enrollmentTracker.updateLiveTests(getState());

        // The metrics store takes over the sessions and scheduled data of the snapshot the sync
        // produced.
        metricsRecorder.replaceState(currentState.getSessions(), currentState.getScheduled());

        Map<String, Object> customData;
        // A provider that throws is logged and treated as returning an empty map, so the rest of
        // applyState still runs.
        try {
            customData = customDataProvider.getData();
        } catch (RuntimeException e) {
            AppLog.error(TAG, STRINGS[60], e);
            customData = new HashMap<String, Object>();
        }

        // Enrollments are recorded a second time only when the custom data changed the attribute
        // store.
        if (attributeStore.merge(AttributeType.a, customData))

        {
            dataSink.recordEnrollments(getEnrolledIds(), testSnapshots);
        }

        uploader.scheduleUpload();

        // Data listeners are notified on the shared executor and experiments-processed listeners
        // on the main thread, neither while this call waits.
        submitRefresh();
        notifyExperimentsProcessed();
    }

    final synchronized void submitRefresh() {
        ExecutorHolder.shared.submit(new NotifyDataListenersTask(this));
    }

    /**
     * Clears both caches and copies the listener list under the lock, then posts the copy to the
     * main thread so listener code runs without holding the engine's monitor.
     */
    final void notifyExperimentsProcessed() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        final Engine self = this;
        synchronized (self) {
            AppLog.verbose(TAG, STRINGS[70]);
            testInfoCache = null;
            instantUpdateCache = null;

            listeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(this.experimentsProcessedListeners);
        }

        ContextHelper.runOnMainThread(new ExperimentsProcessedCallbackTask(self, listeners));
    }

    /**
     * Reads the listener under the lock, then builds the test info and posts the callback outside
     * it; nothing is posted when no listener is set.
     */
    void unenrollTest(final ExperimentVariant test, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener enrolledListener;
        synchronized (this) {
            AppLog.verbose(TAG, STRINGS[69]);
            testInfoCache = null;
            instantUpdateCache = null;
            enrolledListener = this.enrollmentListener;
        }
        if (enrolledListener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(test);
            ContextHelper.runOnMainThread(new TestUnenrolledCallbackTask(this, enrolledListener,
                    testInfo, reason));
        }

    }

    void notifyTestEnrolled(final ExperimentVariant test) {
        Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
        final Engine mSelf = this;
        synchronized (this) {
            AppLog.verbose(TAG, STRINGS[14]);
            testInfoCache = null;
            instantUpdateCache = null;
            enrollmentListener = this.enrollmentListener;
        }
        if (enrollmentListener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(test);
            ContextHelper.runOnMainThread(new TestEnrolledCallbackTask(mSelf, enrollmentListener, testInfo));
        }
    }

    /**
     * revisionHint is the current config version, or 0 when there is no current state; the other
     * fields are read through this engine's getters.
     */
    final synchronized Assignment buildSnapshot() {
        int revisionHint = 0;

        if (getCurrentState() != null)
            revisionHint = getCurrentState().getConfig().getVersion();

        return new Assignment(customDataProvider,
                      getAttributes(),
                      getSessionAttributes(),
                      getFeatureFlags(),
                      getCustomAttributeList(),
                      getTagSets(),
                      snapshotSource.getConfig(),
                      revisionHint);
    }

    /**
     * Each change to the watched set requests a refresh and then writes the set into the stored
     * snapshot. processRequest receives the set itself, so the fetch already sees the change.
     */
    public synchronized void addWatchedTest(Long testId) {
        if (shutdown)
            return;
        watchedTestIds.add(testId);
        scheduleRefresh();

        updateTestIds();
    }

    public synchronized void removeWatchedTest(Long testId) {
        if (shutdown)
            return;
        watchedTestIds.remove(testId);
        scheduleRefresh();

        updateTestIds();
    }

    public synchronized void clearWatchedTests() {
        if (shutdown)
            return;
        watchedTestIds.clear();
        scheduleRefresh();

        updateTestIds();
    }

    public synchronized void addDataListener(EngineDataListener listener) {
        dataListeners.add(listener);
    }

    public synchronized void addEventListener(EngineEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Without a stored snapshot there is nothing to rewrite, so a warning is logged and no state
     * is written.
     */
    public synchronized void updateTestIds() {
        if (shutdown)
            return;
        StateSnapshot currentSnapshot = this.stateSource.getStored();
        if (currentSnapshot == null) {
            AppLog.warning(TAG, STRINGS[4]);
            return;
        }

        StateSnapshot newState = currentSnapshot.withActiveIds(this.watchedTestIds);
        this.stateSource.store(newState);
    }

    public synchronized void updateConfig() {
        if (shutdown)
            return;
        StateSnapshot currentSnapshot = this.stateSource.getStored();
        if (currentSnapshot == null) {
            AppLog.warning(TAG, STRINGS[0]);
            return;
        }

        // Stores the current app and SDK versions from the environment into the persisted
        // snapshot.
        StateSnapshot newState = currentSnapshot.withVersions(this.environment.getAppVersion(), this.environment.getSdkVersion());
        this.stateSource.store(newState);
    }

    /**
     * Null when no snapshot has been stored yet.
     */
    public synchronized Long getStateVersion() {
        StateSnapshot currentSnapshot = this.stateSource.getStored();
        if (currentSnapshot != null) {
            return currentSnapshot.getVersion();
        } else {
            return null;
        }
    }

    // Looked up by reflection for the event proxy, so the name stays.
    private void a(Integer change) {
        AppLog.verbose(TAG, STRINGS[33] + change);
        // With a non-local config, the change is forwarded through the proxy and is not counted
        // here.
        if (!this.configProvider.getConfig().isLocal()) {
            eventProxy.log(STRINGS[34], change);
            return;
        }
        // For example, calls with +1, +1, -1 and -1 bring the count back to 0 on the fourth call,
        // which triggers one retry; any nonzero total returns early.
        pendingCount += change;
        AppLog.verbose(TAG, STRINGS[35] + pendingCount);
        if (pendingCount != 0)
            return;

        synchronized (this) {
            this.configSync.retry();
        }
    }

    public void registerCallback(CallbackRegistrar registrar) {
        registrar.register(new ScheduleRefreshTask(this));
    }

    public void addEvents(List<AttributeSet> events) {
        if (shutdown)
            return;
        dataSink.recordScreensShown(events);
    }

    public void removeEvents(List<AttributeSet> events) {
        if (shutdown)
            return;
        dataSink.recordScreensHidden(events);
    }

    /**
     * Looks the name up first in the state's variant values and then in its start-entry values.
     * The finally block reports the test id to event listeners whenever the name maps to a test,
     * even when the value came from a start entry or is null.
     */
    public VariableValue getVariable(String variableName) {
        if (shutdown)
            return null;

        Long testId = null;
        try {
            synchronized (this) {
                ExperimentState state = getState();
                if (state != null) {
                    testId = state.getTestIdsByName().get(variableName);

                    VariableValue variant = state.getVariantValues().get(variableName);

                    if (variant != null) {
                        return variant;
                    } else {
                        VariableValue other = state.getStartEntryValues().get(variableName);
                        if (other != null) {
                            // Logs which kind of start-entry value was returned; null values are
                            // returned without logging.
                            if (other instanceof ErrorEvent) {
                                AppLog.debugForced(TAG, STRINGS[77] + Flags.describe(variableName) + STRINGS[80]);
                            } else {
                                AppLog.debugForced(TAG, STRINGS[79] + Flags.describe(variableName) + STRINGS[78]);
                            }
                        }
                        return other;
                    }
                } else {
                    return null;
                }
            }
        } finally {
            if (testId != null) {
                notifyEnrollmentRemoved(testId.longValue());
            }
        }
    }

    /**
     * Calls onEnrollmentUsed on every event listener with the test id.
     */
    private void notifyEnrollmentRemoved(long testId) {
        for (EngineEventListener target : eventListeners) {
            target.onEnrollmentUsed(testId);
        }
    }

    private void notifyEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        for (EngineEventListener target : eventListeners) {
            target.onEvent(eventName, eventType, properties);
        }
    }

    /**
     * Gathers the listeners, the variant and its test info under the lock, then posts callbacks to
     * the main thread outside it. Returns with no callbacks when there is no state or its config
     * is not an ExperimentStateSource.
     */
    void notifyTestRun(Long testId, boolean synchronous) {
        Apptimize.OnExperimentRunListener experimentRunListener;
        Apptimize.OnTestRunListener testRunListener;
        ApptimizeTestInfo testInfo;
        ExperimentVariant test;
        synchronized (this) {
            ExperimentState state = getState();
            if (state == null)
                return;
            experimentRunListener = this.experimentRunListener;
            testRunListener = this.testRunListener;

            ConfigBase v = state.getSnapshot().getConfig();
            if (!(v instanceof ExperimentStateSource)) {
                return;
            }
            ExperimentStateSource savedBlock = (ExperimentStateSource) v;
            test = savedBlock.getVariantEntry(testId);

            testInfo = test == null ? null : buildTestInfo(test);

            // Only synchronous runs call the tracking hooks and count runs; a single run adds to
            // both tracking keys, the one with false and the one with true.
            if (synchronous && test != null) {
                invokeTrackingHooks(test);

                Set instantUpdateOrWinnerTracked = new HashSet();

                instantUpdateOrWinnerTracked.add(instantUpdateTracker.trackingKey(testInfo, false));
                instantUpdateOrWinnerTracked.add(instantUpdateTracker.trackingKey(testInfo, true));
                instantUpdateTracker.countRuns(instantUpdateOrWinnerTracked);
            }
        }

        if (test != null) {
            // When a test is found, the log line and experiment callback still happen even when
            // testInfo exists without a test-run listener.
            String listenerInfo = experimentRunListener != null ? STRINGS[58] : STRINGS[59];
            Monitor.log(STRINGS[56] + synchronous + STRINGS[57] + listenerInfo +
                    " "
                    + test.getTestId() + "" + test.getTestName() + "" + test.getVariantName());
            // Call experiment run listeners
            if (experimentRunListener != null) {
                ContextHelper.runOnMainThread(new ExperimentRunCallbackTask(this, experimentRunListener,
                        test, synchronous));
            }
        }
        if (testInfo != null) {
            if (testRunListener != null) {
                ContextHelper.runOnMainThread(new TestRunCallbackTask(this, testRunListener, testInfo,
                        synchronous));
            }
        }
    }

    /**
     * Enrolls only when the name maps to an id, the test is found and the state holds a variant
     * value for the name. recordVariantRun runs before the enrolledIds check, so it is called
     * again on repeat calls even though nothing else is recorded.
     */
    public synchronized void enrollInExperiment(String name) {
        if (shutdown)
            return;
        AppLog.verbose(TAG, STRINGS[3]);
        testInfoCache = null;
        instantUpdateCache = null;
        ExperimentState state = getState();
        if (state == null) {
            return;
        }
        Long id = state.getTestIdsByName().get(name);
        if (id == null) {
            return;
        }
        ExperimentVariant test = getTest(id);
        if (test == null) {
            return;
        }
        if (state.getVariantValues().containsKey(name)) {
            boolean showingUpdates = enrollmentTracker.recordVariantRun(id, test.getVariantId());
            if (!enrolledIds.add(id)) {
                return;
            }
            if (Monitor.current != null) {
                Monitor.log(STRINGS[2]
                     + id + "" + test.getTestName() + "" + test.getVariantName());
            }
            // The metrics entry is deleted, the enrollment recorded, run listeners notified, the
            // per-cycle attribute stored and an upload scheduled, in that order.
            metricsRecorder.deleteEntry(id.longValue());
            dataSink.recordEnrollment(getTestSnapshot(id));
            notifyTestRun(id, showingUpdates);
            recordEnrollment(id);
            uploader.scheduleUpload();
        }
    }

    /**
     * Prefers configSync's current handle and falls back to the state's snapshot; returns null
     * when there is no snapshot or its config is not an ExperimentStateSource.
     */
    private ExperimentVariant getTest(long id) {
        StateSnapshot savedState = this.configSync.currentHandle();
        if (savedState == null) {
            savedState = getState().getSnapshot();
            if (savedState == null)
                return null;
        }
        ConfigBase v = savedState.getConfig();
        if (!(v instanceof ExperimentStateSource)) {
            return null;
        }

        ExperimentStateSource savedBlock = (ExperimentStateSource) v;
        return savedBlock.getVariantEntry(id);
    }

    private TestSnapshot getTestSnapshot(long id) {
        ExperimentVariant test = getTest(id);
        if (test == null) {
            return new TestSnapshot(id, -1L, -1L);
        }
        return new TestSnapshot(test.getTestId(), test.getCycle(), test.getVariantId());
    }

    /**
     * Stores the variant id in group f under two keys, one joining test id and cycle and one
     * joining experiment id and cycle. Both are rewritten when either key is missing, and nothing
     * is stored for variant id -1. Because the group is f, updateAttributes does not queue a
     * re-evaluation.
     */
    private void recordEnrollment(long id) {
        ExperimentVariant test = getTest(id);
        if (test == null) {
            return;
        }
        int variantId = test.getVariantId();
        if (variantId != -1) {
            String key = id + "" + test.getCycle();
            String variantKey = test.getExperimentId() + "" + test.getCycle();
            if (attributeStore.get(AttributeType.f, key) == null ||
                    attributeStore.get(AttributeType.f, variantKey) == null) {
                AppLog.infoForced(TAG, STRINGS[65] + key + STRINGS[66] + variantKey + STRINGS[68] + String.valueOf(test.getVariantId()));
                setAttribute(AttributeType.f, key, new Integer(test.getVariantId()));
                setAttribute(AttributeType.f, variantKey, new Integer(test.getVariantId()));
            } else {
                AppLog.infoForced(TAG, STRINGS[67]);
            }
        }
    }

    /**
     * The first locked block claims the id in enrolledIds, and a repeat call only logs and
     * returns. The second block records the enrollment only when configSync lists the id as
     * active, yet always schedules an upload. The finally block reports the id to event listeners
     * even if a step throws.
     */
    public void updateEnrollmentForTest(long id) {
        if (shutdown) {
            FileLogger.logStackTrace(STRINGS[27] + id);
            return;
        }
        FileLogger.logStackTrace(STRINGS[28] + id);
        synchronized (this) {
            if (!enrolledIds.add(id)) {
                FileLogger.logField(STRINGS[25], id);
                if (getEnrolledIds().contains(id)) {
                    FileLogger.logField(STRINGS[26], id);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                metricsRecorder.deleteEntry(id);
                if (getEnrolledIds().contains(id)) {
                    FileLogger.logField(STRINGS[29], id);
                    dataSink.recordEnrollment(getTestSnapshot(id));
                    ExperimentVariant test = getTest(id);
                    boolean showingUpdates = false;
                    if (test != null) {
                        showingUpdates = enrollmentTracker.recordVariantRun(id, test.getVariantId());
                    }
                    notifyTestRun(id, showingUpdates);
                    recordEnrollment(id);
                }
                uploader.scheduleUpload();
            }
        } finally {
            notifyEnrollmentRemoved(id);
        }
    }

    /**
     * Adds the value to the named metric and records an always-included event carrying it, both
     * under the monitor so the metric and the event stay in step.
     */
    public void recordMetric(String name, double value) {
        if (shutdown)
            return;
        synchronized (this) {
            metricsRecorder.addDouble(name, value);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(STRINGS[24], value);
            dataSink.recordEvent(name, EventType.ALWAYS_INCLUDED, properties);
            notifyEvent(name, EventType.ALWAYS_INCLUDED, properties);
            uploader.scheduleUpload();
        }
    }

    /**
     * Behaves like recordMetric with an increment of 1.0 and an empty property map.
     */
    public void recordCount(String name) {
        if (shutdown)
            return;
        synchronized (this) {
            metricsRecorder.addDouble(name, 1.0d);
            Map<String, Object> properties = new HashMap<String, Object>();
            dataSink.recordEvent(name, EventType.ALWAYS_INCLUDED, properties);
            notifyEvent(name, EventType.ALWAYS_INCLUDED, properties);
            uploader.scheduleUpload();
        }
    }

    /**
     * A null name is first logged and then rejected with NullPointerException. Types missing from
     * a known allowed set are dropped before listeners hear of them, and listeners are notified
     * before the lock is taken.
     */
    public void trackEvent(String name, EventType type, Map<String, Object> attributes) {
        if (shutdown)
            return;
        if (Monitor.current != null) {
            Monitor.log(STRINGS[63] + type + STRINGS[64]
                 + (name == null ? STRINGS[62] : name) + "");
        }
        if (name == null) {
            throw new NullPointerException(STRINGS[61]);
        }
        if (allowedEventTypes == null) {
            dataSink.allowAllTypes();
        } else if (!allowedEventTypes.contains(type)) {
            return;
        }
        notifyEvent(name, type, attributes);
        synchronized (this) {
            // The two SEVENTH_FEATURE types are recorded as events but never counted as metrics.
            if (type != EventType.SEVENTH_FEATURE_TERTIARY && type != EventType.SEVENTH_FEATURE_SECONDARY) {
                // The metric key is the type's V3 prefix followed by the name from buildEventName,
                // counted by 1 for each call.
                metricsRecorder.addDouble(type.getV3Prefix() + buildEventName(name, type, attributes), 1.0d);
            }
            dataSink.recordEvent(name, type, attributes);
            uploader.scheduleUpload();
        }
    }

    /**
     * For the two FOURTH_FEATURE types, the name is rebuilt from attribute values; other types
     * return eventName unchanged. Each part is appended only when its presence check passes and
     * gets a separator only when something precedes it, so the result can be empty.
     */
    private static String buildEventName(String eventName, EventType type, Map<String, Object> attributes) {
        String metricName = eventName;
        if (type == EventType.FOURTH_FEATURE_SECONDARY || type == EventType.FOURTH_FEATURE_PRIMARY) {
            metricName = "";
            if (attributes.containsKey(STRINGS[41])) {
                metricName += attributes.get(STRINGS[49]);
            }
            if (STRINGS[52].equals(attributes.get(STRINGS[54]))) {
                if (attributes.containsKey(STRINGS[53])) {
                    if (metricName.length() > 0) {
                        metricName += STRINGS[55];
                    }
                    metricName += attributes.get(STRINGS[47]);
                }
            } else if (STRINGS[51].equals(attributes.get(STRINGS[50]))) {
                if (attributes.containsKey(STRINGS[44])) {
                    if (metricName.length() > 0) {
                        metricName += STRINGS[43];
                    }
                    metricName += attributes.get(STRINGS[46]);
                }
            }
            if (attributes.containsKey(STRINGS[48])) {
                if (metricName.length() > 0) {
                    metricName += STRINGS[40] + attributes.get(STRINGS[42]) + "";
                } else {
                    metricName += attributes.get(STRINGS[45]);
                }
            }
        }
        return metricName;
    }

    public void setAttributes(String name, Map<String, Object> attributes) {
        if (shutdown)
            return;
        synchronized (this) {
            dataSink.recordAttributes(name, attributes);
            uploader.scheduleUpload();
        }
    }

    /**
     * Listeners hear the event before the lock is taken; then the metric is counted by 1 and the
     * event recorded.
     */
    public void trackSimpleEvent(String eventName) {
        if (shutdown)
            return;
        Map<String, Object> properties = new HashMap<String, Object>();

        notifyEvent(eventName, EventType.ALWAYS_INCLUDED, properties);
        synchronized (this) {
            metricsRecorder.addDouble(eventName, 1.0d);
            dataSink.recordEvent(eventName, EventType.ALWAYS_INCLUDED, properties);
            uploader.scheduleUpload();
        }
    }

    /**
     * Uses updateDouble where recordMetric uses addDouble; otherwise the event and notification
     * are the same.
     */
    public void setMetric(String name, double value) {
        if (shutdown)
            return;
        synchronized (this) {
            metricsRecorder.updateDouble(name, value);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(STRINGS[23], value);
            dataSink.recordEvent(name, EventType.ALWAYS_INCLUDED, properties);

            notifyEvent(name, EventType.ALWAYS_INCLUDED, properties);
            uploader.scheduleUpload();
        }
    }

    /**
     * Collects everything to send under the lock and uploads without holding it. Only on a
     * non-null response are the metrics snapshot applied and the received events dropped;
     * otherwise both stay in place for a later call.
     */
    public void sendPendingData() {
        if (shutdown)
            return;
        HttpURLConnection response = null;
        StateSnapshot pendingSnapshot;
        final Snapshot metricsSnapshot;
        Map<String, Object> userData;
        Map<String, Object> sessionData;
        long metricsVersion;
        List<JSONObject> eventsAndConfirms;
        List confirms;
        synchronized (this) {
            pendingSnapshot = configSync.currentHandle();
            if (pendingSnapshot == null) {
                AppLog.debug(TAG, STRINGS[6]);
                return;
            }

            metricsSnapshot = metricsRecorder.getSnapshot();
            userData = attributeStore.getAll();
            sessionData = attributeStore.getUserAttributes();
            metricsVersion = metricsRecorder.getLastVersion();
            eventsAndConfirms = dataSink.getPendingEvents();
            filterEventProperties(eventsAndConfirms);

            ConfigBase pendingState = pendingSnapshot.getConfig();
            confirms = pendingState.getTags();
            // When the pending config has no tags, nothing is uploaded.
            if (confirms == null || confirms.size() == 0) {
                AppLog.debug(TAG, STRINGS[5]);
                return;
            }
        }
        response = uploader.upload(confirms, pendingSnapshot, metricsSnapshot,
                                  userData, sessionData, metricsVersion, eventsAndConfirms, getState());

        if (response != null) {
            metricsRecorder.applySnapshot(metricsSnapshot);
            dataSink.dropReceived(eventsAndConfirms, response);
        }
    }

    /**
     * Removes from each request's events object every entry whose first name character maps to a
     * type outside allowedEventTypes. Unknown codes and a null allowed set keep everything.
     */
    protected void filterEventProperties(List<JSONObject> eventsAndConfirms) {
        for (JSONObject requestObj : eventsAndConfirms) {
            JSONObject events = requestObj.optJSONObject(STRINGS[8]);
            if (events != null) {
                Iterator<String> iter = events.keys();
                while (iter.hasNext()) {
                    String eventName = iter.next();
                    String code = eventName.substring(0, 1);
                    EventType type = Event.typesByKey.get(code);
                    if (type != null && allowedEventTypes != null && allowedEventTypes.contains(type) == false) {
                        // Removing through the iterator avoids a concurrent modification error
                        // while the keys are being walked.
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Once the flag is set, the guarded methods return early; the sink, metrics store and uploader
     * are stopped under the monitor.
     */
    public synchronized void shutdown() {
        shutdown = true;
        dataSink.stop();
        metricsRecorder.stop();
        uploader.stop();
    }

    /**
     * Returns a new empty list after shutdown or when there is no state.
     */
    public synchronized List<DebugFlags> getEnrolledTests() {
        if (shutdown)
            return new ArrayList<DebugFlags>();
        ExperimentState state = configSync.getSnapshot();
        if (state == null) {
            return new ArrayList<DebugFlags>();
        }
        return state.getBlocks();
    }

    public synchronized StateSnapshot getCurrentState() {
        return configSync.currentHandle();
    }

    public synchronized void setUserAttributes(Map<String, Object> newAttributes) {
        updateAttributes(AttributeType.c, newAttributes);
    }

    public synchronized Object getAttribute(AttributeType group, String key) {
        return attributeStore.get(group, key);
    }

    public synchronized void setAttribute(AttributeType group, String key, Object value) {
        // The single key and value are wrapped in a map so they go through the same merge and
        // re-evaluation as bulk updates.
        updateAttributes(group, new SingleAttributeMap(this, key, value));
    }

    public synchronized void updateAttributes(AttributeType group, Map<String, Object> newAttributes) {
        if (shutdown)
            return;
        boolean cacheUpdate = attributeStore.merge(group, newAttributes);
        // A change in any group except f queues a re-evaluation; an unchanged merge queues
        // nothing.
        if (cacheUpdate && group != AttributeType.f) {
            queueDeferredUpdate(STRINGS[7]);
        }
    }

    public synchronized void clearAttribute(AttributeType group) {
        clearAttributes(Arrays.asList(group));
    }

    public synchronized void clearAttributes(List<AttributeType> groups) {
        if (shutdown)
            return;
        for (AttributeType group : groups) {
            attributeStore.clear(group);
        }
        // Queues a re-evaluation after clearing, whether or not anything was stored.
        queueDeferredUpdate(STRINGS[13]);
    }

    /**
     * Re-evaluates only when the current config is an ExperimentStateSource; the event name
     * travels in the ReevaluateStateTask that runs after the fetch.
     */
    private synchronized void queueDeferredUpdate(String queueEvent) {
        StateSnapshot savedSnapshot = this.configSync.currentHandle();
        if (savedSnapshot == null || !(savedSnapshot.getConfig() instanceof ExperimentStateSource)) {
            return;
        }

        this.processRequest(new ReevaluateStateTask(this, queueEvent));
    }

    private synchronized void loadReflectiveHooks() {
        // Optional hooks, found by reflection; they stay null when missing.
        try {
            // If the class exists but only the first method is found, trackAttributeMethod is set
            // while setEnrolledTestsMethod stays null, which still disables the hooks.
            final Class<?> hookClass = Class.forName(STRINGS[18]);
            this.trackAttributeMethod =
                    hookClass.getDeclaredMethod(STRINGS[17], new Class<?>[]
                            {String.class, Map.class});
            this.setEnrolledTestsMethod =
                    hookClass.getDeclaredMethod(STRINGS[15], new Class<?>[]
                            {String.class, String[].class});
            AppLog.error(TAG, STRINGS[20]);
        } catch (ClassNotFoundException ex) {
            AppLog.error(TAG, STRINGS[19]);
        } catch (NoSuchMethodException ex) {
            AppLog.debug(TAG, STRINGS[16]);
        }
    }

    /**
     * Passes the label and a map of test name, variant name and their combination to the first
     * hook, then passes every participated test as a name-and-variant string to the second. Both
     * are invoked with a null target, and access or invocation failures are logged and swallowed.
     */
    public synchronized void invokeTrackingHooks(final ExperimentVariant test) {
        if (this.trackAttributeMethod != null &&
                this.setEnrolledTestsMethod != null && autoRefresh) {
            try {
                final String label = STRINGS[74];
                String testName = test.getTestName();
                String chosenVariant = test.getVariantName();
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put(STRINGS[72], test.getTestName());
                dataMap.put(STRINGS[76], test.getVariantName());
                dataMap.put(STRINGS[75], testName + "" + chosenVariant);
                this.trackAttributeMethod.invoke(null, new Object[]{label, dataMap});

                Map<String, ApptimizeTestInfo> testInfoList = getTestInfos();

                ArrayList<String> enrolledTestList = new ArrayList<String>();

                for (String trackedTestName : testInfoList.keySet()) {
                    ApptimizeTestInfo testInfo = testInfoList.get(trackedTestName);
                    if (testInfo.userHasParticipated()) {
                        enrolledTestList.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                    }
                }
                this.setEnrolledTestsMethod.invoke(null, new Object[]{label,
                                                                      enrolledTestList.toArray(new String[enrolledTestList.size()])});
            } catch (IllegalAccessException ex) {
                AppLog.debug(TAG, STRINGS[71]);
            } catch (InvocationTargetException ex) {
                AppLog.debug(TAG, STRINGS[73]);
            }
        }
    }

    /**
     * Start and enrollment times become Dates only when present, otherwise null. The count is the
     * group f value stored under the test id and cycle key, or 0 when unset.
     */
    private ApptimizeTestInfo buildTestInfo(final ExperimentVariant test) {
        Long testId = test.getTestId();
        Date started = null;
        if (test.getStartTime() != null) {
            started = ContextHelper.toDate(test.getStartTime());
        }
        Map updates = enrollmentTracker.getEnrollmentTimes();
        Date augmented = null;
        if (updates.containsKey(testId)) {
            augmented = ContextHelper.toDate((Long) updates.get(testId));
        }
        String uniqueId = testId + "" + test.getCycle();
        Object attribute = attributeStore.get(AttributeType.f, uniqueId);
        Integer countByName;
        if (attribute == null) {
            countByName = 0;
        } else {
            countByName = (Integer) attribute;
        }

        return new ApptimizeTestInfo(test.getTestName(), test.getExperimentId(), test.getPhase(), test.getVariantName(),
                                     testId, started, augmented, enrollmentTracker.getParticipationPhase(testId.longValue()), test.getCycle(), test.getVariantId(), countByName, getUserId(),
                                     getEnvironmentKey());
    }

    /**
     * Returns the cached map when present. Empty results from a missing or non-experiment config
     * are not cached, so the next call tries again. Enrolled ids with no variant are skipped, and
     * entries are keyed by test name, so duplicate names keep the later test.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {

        if (this.testInfoCache != null) {
            AppLog.verbose(TAG, STRINGS[37]);
            return this.testInfoCache;
        }

        final Map<String, ApptimizeTestInfo> testInfoList = new HashMap<String, ApptimizeTestInfo>();

        StateSnapshot currentSnapshot = configSync.currentHandle();
        if (currentSnapshot == null) {
            return Collections.unmodifiableMap(testInfoList);
        }
        if (!(currentSnapshot.getConfig() instanceof ExperimentStateSource)) {
            return Collections.unmodifiableMap(testInfoList);
        }
        ExperimentStateSource block = (ExperimentStateSource) currentSnapshot.getConfig();
        for (Long experimentId : getEnrolledIds()) {
            ExperimentVariant test = block.getVariantEntry(experimentId);
            if (test == null) {
                AppLog.debug(TAG, STRINGS[39] + experimentId + STRINGS[36]);
                continue;
            }
            ApptimizeTestInfo testInfo = buildTestInfo(test);
            testInfoList.put(test.getTestName(), testInfo);
        }
        AppLog.verbose(TAG, STRINGS[38]);

        this.testInfoCache = Collections.unmodifiableMap(testInfoList);

        return this.testInfoCache;

    }

    /**
     * Returns the cached map when present; the empty results returned for missing state are not
     * cached.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {

        if (this.instantUpdateCache != null) {
            AppLog.verbose(TAG, STRINGS[22]);
            return this.instantUpdateCache;
        }

        final Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateList = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();

        StateSnapshot currentSnapshot = configSync.currentHandle();
        if (currentSnapshot == null) {
            return Collections.unmodifiableMap(instantUpdateList);
        }

        ExperimentState state = configSync.getSnapshot();
        if (state == null) {
            return Collections.unmodifiableMap(instantUpdateList);
        }

        if (!(currentSnapshot.getConfig() instanceof ExperimentStateSource)) {
            return Collections.unmodifiableMap(instantUpdateList);
        }

        ExperimentStateSource savedBlock = (ExperimentStateSource) currentSnapshot.getConfig();

        Collection otherVariants = state.getStartEntryValues().values();
        List<DebugFlags> experiments = state.getBlocks();

        // For each start event, the first change that is a VariableValue among the state's
        // start-entry values, or a BlockEvent whose block is in the state's blocks, adds one entry
        // keyed by the start event's name. Type c is chosen when isInstantUpdate is true and b
        // otherwise, and the fields of the other kind are null.
        for (StartEvent potentialUpdate : savedBlock.getStartEvents()) {

            List instantUpdates = potentialUpdate.getChanges();
            if (instantUpdates == null) continue;

            // The first matching update adds the entry for this candidate.
            for (Object item : instantUpdates) {
                Flags update = (Flags) item;
                if (update instanceof VariableValue && otherVariants.contains(update)) {
                    String instantUpdateOrWinnerName = potentialUpdate.getName();
                    InstantUpdateOrWinnerType type = (potentialUpdate.isInstantUpdate() ? InstantUpdateOrWinnerType.c : InstantUpdateOrWinnerType.b);
                    instantUpdateList.put(instantUpdateOrWinnerName, new ApptimizeInstantUpdateOrWinnerInfo(
                            type,
                            potentialUpdate.isInstantUpdate() ? potentialUpdate.getInstantUpdateId() : null,
                            potentialUpdate.isInstantUpdate() ? potentialUpdate.getName() : null,
                            potentialUpdate.isWinner() ? potentialUpdate.getWinnerExperimentId() : null,
                            potentialUpdate.isWinner() ? potentialUpdate.getName() : null,
                            potentialUpdate.getWinnerVariantId(),
                            potentialUpdate.getWinnerVariantName(),
                            getUserId(),
                            getEnvironmentKey()
                    ));
                    break;
                } else if (update instanceof BlockEvent) {
                    if (experiments.contains(((BlockEvent) update).getBlock())) {
                        String instantUpdateOrWinnerName = potentialUpdate.getName();
                        InstantUpdateOrWinnerType type = (potentialUpdate.isInstantUpdate() ? InstantUpdateOrWinnerType.c : InstantUpdateOrWinnerType.b);
                        instantUpdateList.put(instantUpdateOrWinnerName, new ApptimizeInstantUpdateOrWinnerInfo(
                                type,
                                potentialUpdate.isInstantUpdate() ? potentialUpdate.getInstantUpdateId() : null,
                                potentialUpdate.isInstantUpdate() ? potentialUpdate.getName() : null,
                                potentialUpdate.isWinner() ? potentialUpdate.getWinnerExperimentId() : null,
                                potentialUpdate.isWinner() ? potentialUpdate.getName() : null,
                                potentialUpdate.getWinnerVariantId(),
                                potentialUpdate.getWinnerVariantName(),
                                getUserId(),
                                getEnvironmentKey()
                        ));
                        break;
                    }
                }
            }
        }
        AppLog.verbose(TAG, STRINGS[21]);

        this.instantUpdateCache = Collections.unmodifiableMap(instantUpdateList);

        return this.instantUpdateCache;

    }

    /**
     * Never cached: builds a fresh map keyed by test id for every variant entry, with each inner
     * map also unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getTestMetadata() {
        Map<Long, Map<String, Object>> testMetadataList = new HashMap<Long, Map<String, Object>>();

        StateSnapshot currentSnapshot = configSync.currentHandle();
        if (currentSnapshot == null) {
            return Collections.unmodifiableMap(testMetadataList);
        }
        if (!(currentSnapshot.getConfig() instanceof ExperimentStateSource)) {
            return Collections.unmodifiableMap(testMetadataList);
        }
        ExperimentStateSource savedBlock = (ExperimentStateSource) currentSnapshot.getConfig();

        for (ExperimentVariant experiment : savedBlock.getVariantEntries()) {
            Map<String, Object> experimentData = new HashMap<String, Object>();
            experimentData.put(STRINGS[12], experiment.getTestId());
            experimentData.put(STRINGS[10], experiment.getVariantName());
            experimentData.put(STRINGS[11], experiment.getExperimentId());
            experimentData.put(STRINGS[9], experiment.getTestName());
            testMetadataList.put(experiment.getTestId(),
                                 Collections.unmodifiableMap(experimentData));
        }
        return Collections.unmodifiableMap(testMetadataList);
    }

    /**
     * Acts only when the id changes, compared null-safely. Unenrollments are reported first, so
     * their test info still carries the old user id. The new id then goes to the sink and
     * configSync, the user-scoped attribute groups are cleared (queueing a re-evaluation), and
     * every test in the state is reported with null as the old state.
     */
    public synchronized void setUserId(String userId) {
        if (!DeepEquals.equalsNullSafe(this.userId, userId)) {
            unenrollAllForUserChange(configSync.getSnapshot());
            this.userId = userId;
            dataSink.recordUserId(userId);
            configSync.setSessionKey(userId);

            clearAttributes(Arrays.asList(AttributeType.c, AttributeType.i, AttributeType.g, AttributeType.j, AttributeType.h));
            this.transferState(null, configSync.getSnapshot());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public String getDeviceId() {
        return ContextHelper.getInstallationId(context, configProvider);
    }

    /**
     * Notify methods read these under the lock, so a replacement affects only callbacks gathered
     * after it.
     */
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentsProcessedListeners.remove(listener);
    }

    /**
     * Read live from configSync rather than from the local enrolledIds set.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return this.configSync.getActiveIds();
    }

    public synchronized CustomDataProvider getCustomDataProvider() {
        return customDataProvider;
    }

    public synchronized ExperimentState getState() {
        return configSync.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributeStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getSessionAttributes() {
        return attributeStore.getSessionAttributes();
    }

    public synchronized Map<String, Object> getAttributesByType(KeyScope attr) {
        return attributeStore.getByScope(attr);
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeType group) {
        return attributeStore.getGroup(group);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(tagRegistry.getTagSets());
    }

    public synchronized List<Map<String, Object>> getCustomAttributeList() {
        return Collections.unmodifiableList(customAttributes.getRecords());
    }

    /**
     * Static helper that reads one attribute group from any given store, without needing an
     * engine.
     */
    public static Map<String, Object> readAttributes(AttributeStore store, AttributeType group) {
        return store.getGroup(group);
    }

}
