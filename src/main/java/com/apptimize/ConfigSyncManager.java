/*
 * Keeps the app's experiment configuration in sync: it tracks which stored snapshot is current (a
 * live tracker or an override tracker) and the ExperimentState derived from it. Incoming configs
 * enter through recordEvent and recordEventInternal, which use shouldReplace to choose between
 * running a fetch task and just storing the snapshot. fetchConfig runs an update task whose
 * ProcessAction continuation carries the data that processResponse and applyPublishedState use to
 * evaluate conditions through visitor pipelines and build the config maps. updateState then swaps
 * the snapshot, posts a change notice to the default executor and sends the result through the
 * bridge with a checksum. Overrides come in through applyMap and sendConfigUpdate and are undone
 * by restoreLive, or by retry after repeated failures.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Implements Lifecycle, but its load, commit and save hooks do nothing. Most state-changing and
 * state-reading methods synchronize on the instance.
 */
public class ConfigSyncManager implements Lifecycle
{
    final static String TAG = ConfigSyncManager.class.getSimpleName();

    // Encoded string table, decoded once at class load.
    private static final String[] STRINGS;

    static {
        // Each entry is passed through decode at class load. STRINGS indexes are used below as log
        // messages and as the names bound in the bridge.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * XORs each character with one of five masks chosen by position modulo 5, so characters 0 and
     * 5 use 4 and character 6 uses 10. Applying it twice gives back the input. The result is
     * interned, so equal decoded strings share one instance.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Receives queued events from sendConfigUpdate and restoreLive.
     */
    private final Engine eventSink;
    /**
     * Receives the variants result at the end of applyPublishedState.
     */
    private final SnapshotSource settingsSource;
    /**
     * Evaluates toggles before their flags are folded into the assignment used for all condition
     * checks.
     */
    private final FeatureToggleStore recorder;
    /**
     * Wrapped in a ListHolder for each fetch or update task.
     */
    private final List<BitmapSource> payloadListeners;

    /**
     * Store that fetchConfig reloads from when the stored config is not an ExperimentStateSource.
     */
    private StoreProvider source;
    private final String appKey;
    private final String clientId;
    private Identity identity;
    private String sessionKey;
    private final ConfigProvider context;

    /**
     * Always refers to either liveState or overrideState. isOverridden compares it to liveState by
     * reference.
     */
    StateTracker currentState;
    private final StateTracker overrideState;
    private final StateTracker liveState;
    /**
     * Derived state. It is replaced by updateState, restoreState and fetchConfig, and read by
     * checksum, getActiveIds and getSnapshot.
     */
    private ExperimentState snapshot;

    private EventLogger bridge;

    /**
     * Counts retry calls made while overridden in local mode. Only sendConfigUpdate resets it to
     * 0.
     */
    private int failureCount = 0;

    /**
     * A copy-on-write list, so an add never disturbs a reader that is iterating it.
     */
    List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();

    public ConfigSyncManager(
            final StateTracker liveState,
            final StoreProvider experimentStore,
            final StoreProvider overrideStore,
            final List<BitmapSource> payloadListeners,
            final Engine eventSink,
            final SnapshotSource settingsSource,
            final FeatureToggleStore recorder,
            final String appKey,
            final String sessionKey,
            final String clientId,
            final ConfigProvider context,
            final Identity identity)
    {
        // Starts on the live tracker. Lines below switch to the override tracker if one has a
        // stored snapshot.
        this.currentState = liveState;
        this.liveState = liveState;
        this.source = experimentStore;

        this.payloadListeners = payloadListeners;
        this.eventSink = eventSink;
        this.settingsSource = settingsSource;
        this.recorder = recorder;

        this.appKey = appKey;
        this.clientId = clientId;
        this.context = context;
        this.identity = identity;

        setSessionKey(sessionKey);

        AppLog.info(TAG, STRINGS[5]);

        // If the override store already holds a snapshot, the manager starts in override mode and
        // refreshes that tracker.
        this.overrideState = new StateTracker(overrideStore, context, true);
        if (this.overrideState.getStored() != null) {
            this.currentState = this.overrideState;
            this.overrideState.refresh();
        }

        try {
            // Binds names from STRINGS to reflective methods of this class, each with the listed
            // parameter types. If a method is not found, the error is logged and construction goes
            // on.
            this.bridge = new LoggerBuilder(this)
                    .bind(STRINGS[1],
                            ConfigSyncManager.class.getDeclaredMethod(
                                    "",
                                    Map.class,
                                    Map.class,
                                    Map.class,
                                    Map.class,
                                    Set.class,
                                    Set.class,
                                    List.class))
                    .bind(STRINGS[3], ConfigSyncManager.class.getDeclaredMethod(""))
                    .bind(STRINGS[2], ConfigSyncManager.class.getDeclaredMethod("", Map.class))
                    .build(context.getConfig());
        } catch (final NoSuchMethodException e) {
            AppLog.errorForced(TAG, STRINGS[4], e);
        }

        setSessionKey(sessionKey);
    }

    @Override
    public void load()
    {
    }

    @Override
    public void commit()
    {
    }

    @Override
    public void save()
    {
    }

    /**
     * When not overridden, delegates with promoted false. When overridden, the new snapshot goes
     * into liveState only, flagged false, so the override stays current while the live tracker is
     * kept up to date for restoreLive. afterRecord then runs at once.
     */
    public synchronized void recordEvent(
            final ExperimentStateSource state,
            final String label,
            final String value,
            final Snapshot fetchResult,
            final Set<Long> activeIds,
            final boolean applyDelta,
            final Assignment assignment,
            final BaseTask afterRecord)
    {
        if (!this.isOverridden()) {
            this.recordEventInternal(state, label, value, false, fetchResult, activeIds, applyDelta, assignment, afterRecord);
            return;
        }

        final StateSnapshot handle = new StateSnapshot(
                this.clientId,
                label,
                value,
                this.context.getEnvironment().getAppVersion(),
                this.context.getEnvironment().getSdkVersion(),
                state,
                activeIds,
                DeviceIds.getDeviceId(),
                false);
        this.liveState.store(handle);

        if (afterRecord != null) {
            afterRecord.run();
        }
    }

    /**
     * With no stored snapshot, afterApply runs immediately and nothing is applied, so afterApply
     * must be non-null on that path.
     */
    public synchronized void fetchConfig(
            final Snapshot fetchResult,
            final Set<Long> activeIds,
            final boolean originalState,
            final Assignment assignment,
            final BaseTask afterApply)
    {
        final StateSnapshot stored = this.currentState.getStored();
        if (stored == null) {
            AppLog.debugForced(TAG, STRINGS[11]);
            afterApply.run();
            return;
        }

        final ConfigBase incomingState = stored.getConfig();
        // For a config that is not an ExperimentStateSource, the snapshot is reloaded from the
        // source store and an APPLIED change is posted before the update task runs.
        if (!(incomingState instanceof ExperimentStateSource)) {
            // allowThreadDiskWrites returns the previous policy, which the finally block restores
            // even if loading throws.
            final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                final ExperimentState oldState = this.snapshot;
                this.snapshot = ConfigParser.loadConfig(this.source.getStore(), this.context);
                this.notifyStateChanged(oldState, this.snapshot, StateChange.APPLIED);
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
            this.runUpdateTask(incomingState, new CompletionAction(this, afterApply));
        } else {
            this.runUpdateTask(incomingState, new ProcessAction(this, incomingState, fetchResult, stored, activeIds, originalState, assignment, afterApply));
        }
    }

    /**
     * Drops the incoming config only when the current stored version is strictly newer. With
     * current 8 and incoming 7 it is dropped. With 7 and 7 it is applied. The cast assumes
     * incoming is an ExperimentStateSource.
     */
    synchronized void processResponse(
            final ConfigBase incoming,
            final Snapshot fetchResult,
            final StateSnapshot incomingHandle,
            final Set<Long> activeIds,
            final boolean snapshotState,
            final Assignment assignment)
    {
        final StateSnapshot currentHandle = this.currentHandle();
        if (!(currentHandle != null && currentHandle.getConfig().getVersion() > incoming.getVersion())) {
            this.applyPublishedState((ExperimentStateSource) incoming, fetchResult, incomingHandle, activeIds, snapshotState, assignment);
        }
    }

    public void setSessionKey(final String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    private static BaseTask createFetchTask(
            final ConfigBase state,
            final ListHolder<BitmapSource> payloadListeners,
            final BaseTask afterFetch)
    {
        return new FetchTask(payloadListeners, afterFetch, state);
    }

    static BaseTask createUpdateTask(
            final ConfigBase state,
            final ListHolder<BitmapSource> payloadListeners,
            final BaseTask afterUpdate)
    {
        return new UpdateTask(payloadListeners, afterUpdate, state);
    }

    private void runFetchTask(final ConfigBase state, final BaseTask afterFetch)
    {
        // The task's run() is called directly on the calling thread.
        this.createFetchTask(state, ListHolder.of(this.payloadListeners), afterFetch).run();
    }

    private void runUpdateTask(final ConfigBase state, final BaseTask afterUpdate)
    {
        this.createUpdateTask(state, ListHolder.of(this.payloadListeners), afterUpdate).run();
    }

    /**
     * Acts only in local config mode while overridden. The first failure refreshes the override
     * tracker and the second restores live. A third and later failure do nothing until
     * sendConfigUpdate resets the count.
     */
    void retry()
    {
        if (!this.context.getConfig().isLocal()) {
            return;
        }

        if (!this.isOverridden()) {
            return;
        }

        this.failureCount++;

        if (this.failureCount == 2) {
            this.restoreLive();
        } else if (this.failureCount == 1) {
            this.currentState.refresh();
        }
    }

    public void sendConfigUpdate(final ExperimentStateSource state)
    {
        // Switches to the override tracker under the lock, refreshing before persisting. The event
        // queueing and the bridge call after this block run outside the lock.
        synchronized (this) {
            this.failureCount = 0;

            AppLog.info(TAG, STRINGS[13]);

            this.currentState = this.overrideState;
            this.currentState.refresh();
            this.currentState.persist();
        }

        // The event is queued before serialization, so it is sent even if the bridge payload fails
        // to build.
        this.eventSink.queueEvent(state, "", null, true);

        try {
            this.bridge.invoke(STRINGS[12], this.checksum(), JsonMapper.toMap(state.toJson()));
        } catch (final JSONException e) {
            // A serialization failure is both logged and reported to the error reporter. The
            // override stays active.
            AppLog.warningForced(TAG, STRINGS[14], e);
            this.context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
        }
    }

    /**
     * Refreshes the tracker being left before switching to liveState. The stored handle is
     * captured under the lock so the event queued afterwards matches the state switched to.
     */
    public void restoreLive()
    {
        StateSnapshot handle = null;
        final ConfigBase previousState;

        synchronized (this) {
            this.currentState.refresh();
            this.currentState = this.liveState;

            handle = this.currentState.getStored();

            previousState = (handle != null) ? handle.getConfig() : null;
        }

        // The instanceof check is false for null, so handle is never dereferenced when nothing is
        // stored.
        if (previousState instanceof ExperimentStateSource) {
            this.eventSink.queueEvent((ExperimentStateSource) previousState, handle.getLabel(), handle.getValue(), true);
        }

        this.bridge.invoke(STRINGS[0], this.checksum(), new Object[] { null });
    }

    /**
     * A null map means drop the override and return to live. If parsing fails, the error is logged
     * and reported and nothing is applied.
     */
    public void applyMap(final Map<Object, Object> stateMap)
    {
        if (stateMap == null) {
            this.restoreLive();
            return;
        }

        ExperimentStateSource state = null;

        try {
            state = ExperimentStateSource.fromJson(JsonMapper.fromMap(stateMap), this.context);
        } catch (final JSONException e) {
            AppLog.warningForced(TAG, STRINGS[15], e);
            this.context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
        }

        if (state != null) {
            this.sendConfigUpdate(state);
        }
    }

    /**
     * Feeds the hash of the live experiment ids and then the hash of the metric names into
     * Adler32. Swapping that order changes the value. With no snapshot, both hashes are taken over
     * empty sets.
     */
    @Override
    public synchronized long checksum()
    {
        final Adler32 checksum = new Adler32();

        Set<Long> liveExperiments = new HashSet<Long>();
        Set<String> activeMetrics = new HashSet<String>();

        if (this.snapshot != null) {
            liveExperiments = this.snapshot.getLiveExperiments();
            activeMetrics = this.snapshot.getMetrics();
        }

        HashHelper.update(checksum, HashHelper.hash(liveExperiments));
        HashHelper.update(checksum, HashHelper.hash(activeMetrics));

        return checksum.getValue();
    }

    /**
     * Builds the incoming snapshot flagged true. If it is promoted or shouldReplace says so, a
     * fetch task with a DispatchAction is run and afterRecord is handed to that action instead of
     * being run here. Otherwise the snapshot is stored directly and afterRecord runs.
     */
    synchronized void recordEventInternal(
            final ExperimentStateSource state,
            final String eventName,
            final String eventValue,
            final boolean promoted,
            final Snapshot fetchResult,
            final Set<Long> activeExperiments,
            final boolean applyDelta,
            final Assignment assignment,
            final BaseTask afterRecord)
    {
        final StateSnapshot current = this.currentState.getStored();
        final StateSnapshot incoming =
                new StateSnapshot(
                        this.clientId,
                        eventName,
                        eventValue,
                        this.context.getEnvironment().getAppVersion(),
                        this.context.getEnvironment().getSdkVersion(),
                        state,
                        activeExperiments,
                        DeviceIds.getDeviceId(),
                        true);

        if (promoted || this.shouldReplace(current, incoming)) {
            this.runFetchTask(state, new DispatchAction(this, state.getVersion(), incoming, state, fetchResult, activeExperiments, applyDelta, assignment, afterRecord));
            return;
        } else {
            this.currentState.store(incoming);
        }

        if (afterRecord != null) {
            afterRecord.run();
        }
    }

    /**
     * Keeps each key and converts each value to its JSON map form.
     */
    private static Map<String, Map<Object, Object>> serializeConfigs(final Map<String, VariableValue> configs)
    {
        final Map<String, Map<Object, Object>> result = new HashMap<String, Map<Object, Object>>();

        for (final Map.Entry<String, VariableValue> entry : configs.entrySet()) {
            result.put(entry.getKey(), JsonMapper.toMap(entry.getValue().toJson()));
        }

        return result;
    }

    /**
     * A parsed flag that is not a VariableValue raises ClassCastException. It is rethrown as
     * JSONException so callers handle a single exception type.
     */
    private Map<String, VariableValue> deserializeConfigs(final Map<String, Map<Object, Object>> flags) throws JSONException
    {
        final Map<String, VariableValue> result = new HashMap<String, VariableValue>();

        for (final Map.Entry<String, Map<Object, Object>> entry : flags.entrySet()) {
            try {
                result.put(entry.getKey(), (VariableValue) Flags.fromJson(JsonMapper.fromMap(entry.getValue()), this.context));
            } catch (final ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Rebuilds the snapshot from the same map and list shapes that updateState serializes. All
     * parsing happens before the assignment, so on any failure the old snapshot stays and no
     * RESTORED notice is posted.
     */
    private synchronized void restoreState(
            final Map<Object, Object> handle,
            final Map<String, Map<Object, Object>> stringConfigs,
            final Map<String, Map<Object, Object>> numberConfigs,
            final Map<String, Long> variantShas,
            final Set<Long> liveExperiments,
            final Set<String> metrics,
            final List<Object> debugFlags)
    {
        try {
            final ExperimentState currentState = this.snapshot;
            this.snapshot =
                    new ExperimentState(
                            StateSnapshot.fromJson(JsonMapper.fromMap(handle), this.context),
                            this.deserializeConfigs(stringConfigs),
                            this.deserializeConfigs(numberConfigs),
                            variantShas,
                            liveExperiments,
                            metrics,
                            DebugFlags.fromJson(JsonMapper.fromList(debugFlags)));

            this.notifyStateChanged(currentState, this.snapshot, StateChange.RESTORED);
        } catch (final JSONException e) {
            AppLog.warningForced(TAG, STRINGS[6], e);
            this.context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
        } catch (final ConfigException e) {
            AppLog.warningForced(TAG, STRINGS[7], e);
            this.context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
        }
    }

    /**
     * Replaces the snapshot and posts APPLIED first, so the checksum sent to the bridge reflects
     * the new state. A serialization failure is logged, but the snapshot stays replaced.
     */
    private synchronized void updateState(
            final StateSnapshot handle,
            final Map<String, VariableValue> stringConfigs,
            final Map<String, VariableValue> numberConfigs,
            final Map<String, Long> variantShas,
            final Set<Long> liveExperiments,
            final Set<String> metrics,
            final List<DebugFlags> debugFlags)
    {
        final ExperimentState oldState = this.snapshot;
        this.snapshot = new ExperimentState(handle, stringConfigs, numberConfigs, variantShas, liveExperiments, metrics, debugFlags);
        this.notifyStateChanged(oldState, this.snapshot, StateChange.APPLIED);

        try {
            this.bridge.invoke(
                    STRINGS[8],
                    this.checksum(),
                    JsonMapper.toMap(handle.toJson()),
                    serializeConfigs(stringConfigs),
                    serializeConfigs(numberConfigs),
                    variantShas,
                    liveExperiments,
                    metrics,
                    JsonMapper.toList(DebugFlags.toJson(debugFlags)));
        } catch (final JSONException e) {
            AppLog.warningForced(TAG, STRINGS[9], e);
            this.context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
        }
    }

    /**
     * Evaluates the published state against the assignment enriched with toggle flags, identity
     * attributes and version. It fills config maps, experiment sets, metrics and debug flags, then
     * pushes them to settings, to updateState and to reportFetch, in that order.
     */
    private synchronized void applyPublishedState(
            final ExperimentStateSource state,
            final Snapshot fetchResult,
            final StateSnapshot incomingHandle,
            final Set<Long> activeExperiments,
            final boolean replaceCurrent,
            final Assignment assignment)
    {
        // A mutable copy, because sessions left unreferenced by the pipeline are appended to it
        // below.
        final List<ExperimentMetrics> previousExperiments = new ArrayList<ExperimentMetrics>(fetchResult.getScheduled());
        final Map<Long, ExperimentMetrics> retainedExperiments = fetchResult.getSessions();

        // Must run before getFlags is read for the enriched assignment.
        this.recorder.evaluate(state.getToggles(), assignment);

        final Assignment fullProperties = assignment
                .withToggles(this.recorder.getFlags())
                .withIdentity(this.identity.getAttributes())
                .withVersion(state.getVersion());

        final Map<String, VariableValue> stringConfigs = new HashMap<String, VariableValue>();
        final Map<String, VariableValue> numberConfigs = new HashMap<String, VariableValue>();
        final Map<String, Long> variantShas = new HashMap<String, Long>();
        final Map<Long, ExperimentMetrics> referencedExperiments = new HashMap<Long, ExperimentMetrics>();
        final Set<Long> liveExperiments = new HashSet<Long>();
        Set<String> metrics = new HashSet<String>();
        final List<DebugFlags> debugFlags = new ArrayList<DebugFlags>();
        final Variants variants = Variants.create();

        // True when any top-level condition evaluates false or null. A null condition list counts
        // as matching.
        final boolean hasMismatchedEvents = !ConfigSyncManager.allMatch(state.getConditions(), fullProperties);

        // numberConfigs is filled only when no experiments are active or replaceCurrent is set.
        // Otherwise it stays empty.
        if (activeExperiments.isEmpty() || replaceCurrent) {
            ConfigSyncManager.buildSimplePipeline(state, numberConfigs, variantShas, debugFlags, fullProperties, context);
        }

        metrics = ConfigSyncManager.collectKeys(state, activeExperiments, fullProperties);

        ConfigSyncManager.buildPipeline(
                state,
                retainedExperiments,
                referencedExperiments,
                stringConfigs,
                liveExperiments,
                variantShas,
                debugFlags,
                variants,
                activeExperiments,
                fullProperties,
                this.appKey,
                this.sessionKey,
                this.context);

        for (final Binding binding : state.getBindings()) {
            // A binding's flags are added if any of its any-conditions is true, or if all its
            // all-conditions hold and the top-level conditions matched. With an empty any-list and
            // a null all-list, the binding is added only when the top-level conditions match.
            if (ConfigSyncManager.anyMatch(binding.getAnyConditions(), fullProperties) || (ConfigSyncManager.allMatch(binding.getAllConditions(), fullProperties) && !hasMismatchedEvents)) {
                debugFlags.add(binding.getFlags());
            }
        }

        // Sessions the pipeline did not reference are carried over into the previous list for the
        // report.
        for (final Map.Entry<Long, ExperimentMetrics> entry : retainedExperiments.entrySet()) {
            if (!referencedExperiments.containsKey(entry.getKey())) {
                previousExperiments.add(entry.getValue());
            }
        }

        this.settingsSource.update(variants.getResult());
        this.updateState(incomingHandle, stringConfigs, numberConfigs, variantShas, liveExperiments, metrics, debugFlags);
        // The -1L passed here stands as given in the reported Snapshot.
        this.reportFetch(new Snapshot(referencedExperiments, previousExperiments, -1L));

        AppLog.verboseForced(TAG, STRINGS[17] + metrics);
        AppLog.infoForced(TAG, STRINGS[16]);
    }

    /**
     * A null result counts as no match, and an empty list gives false. Unlike allMatch, the list
     * must not be null.
     */
    private static boolean anyMatch(final List<Condition> conditions, final Assignment fullProperties)
    {
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(fullProperties);
            if (result != null && result.booleanValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null list counts as all matching. A null or false result fails at once.
     */
    private static boolean allMatch(final List<Condition> conditions, final Assignment fullProperties)
    {
        if (conditions == null) {
            return true;
        }

        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(fullProperties);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs a two-step pipeline. The CollectorState holds references to both steps so it can use
     * them while the state visits the pipeline. The keys collected during that visit are returned.
     */
    private static Set<String> collectKeys(
            final ExperimentStateSource state,
            final Set<Long> activeExperiments,
            final Assignment fullProperties)
    {
        final CollectorState collectorState = new CollectorState();
        final KeyCollector filter = new KeyCollector(activeExperiments);
        collectorState.keyCollector = filter;
        final UploadState uploadState = new UploadState(fullProperties);
        collectorState.uploadState = uploadState;
        final EventPipeline builder = new EventPipeline(collectorState);
        builder.addStep(filter);
        builder.addStep(uploadState);

        state.accept(builder);

        return collectorState.collectedKeys;
    }

    /**
     * Builds the full evaluation pipeline, which fills the caller's maps, sets, debug flags and
     * variants as the state is visited.
     */
    private static void buildPipeline(
            final ExperimentStateSource state,
            final Map<Long, ExperimentMetrics> fetchedExperiments,
            final Map<Long, ExperimentMetrics> referencedExperiments,
            final Map<String, VariableValue> stringConfigs,
            final Set<Long> liveExperiments,
            final Map<String, Long> variantShas,
            final List<DebugFlags> debugFlags,
            final Variants variants,
            final Set<Long> activeExperiments,
            final Assignment fullProperties,
            final String appKey,
            final String sessionId,
            final ConfigProvider context)
    {
        final StateStage currentState =
                new StateStage(fetchedExperiments, referencedExperiments, liveExperiments, stringConfigs, variantShas, debugFlags, context);
        final TerminalStage middle =
                new TerminalStage(null);
        final ValueStage bootstrap =
                new ValueStage(variants);
        // The chain nests the terminal stage ahead of a chain of the state stage followed by the
        // value stage.
        final ChainHandler stages =
                new ChainHandler(middle, new ChainHandler(currentState, bootstrap));
        final UploadState uploadState =
                new UploadState(fullProperties);
        final ReportStage eventState =
                new ReportStage();
        final EventStage eventListener =
                new EventStage();
        final KeyCollector keyCollector =
                new KeyCollector(activeExperiments);
        final PersistStage persistState =
                new PersistStage();
        final ConfigEvaluator builder =
                new ConfigEvaluator(appKey, sessionId, stages);
        builder.addStep(uploadState);
        builder.addStep(keyCollector);
        builder.addStep(eventState);
        builder.addStep(eventListener);
        builder.addStep(persistState);

        // The cross-references between stages are set after construction but before accept,
        // because the visit below depends on them.
        eventListener.reportStage = eventState;
        eventListener.uploadState = uploadState;
        eventListener.keyCollector = keyCollector;
        eventState.evaluator = builder;
        middle.uploadState = uploadState;
        middle.keyCollector = keyCollector;
        middle.eventStage = eventListener;
        bootstrap.eventStage = eventListener;
        currentState.persistStage = persistState;
        currentState.eventStage = eventListener;

        state.accept(builder);
    }

    /**
     * Fills numberConfigs, variantShas and debugFlags using a pipeline of upload state and event
     * source. The collector is given references to both before the visit.
     */
    private static void buildSimplePipeline(
            final ExperimentStateSource state,
            final Map<String, VariableValue> numberConfigs,
            final Map<String, Long> variantShas,
            final List<DebugFlags> debugFlags,
            final Assignment fullProperties,
            final ConfigProvider context)
    {
        final EventCollector currentState = new EventCollector(numberConfigs, variantShas, debugFlags, context);
        final EventSource bootstrap = new EventSource();
        currentState.eventSource = bootstrap;
        final UploadState uploadState = new UploadState(fullProperties);
        currentState.uploadState = uploadState;

        state.accept(new EventPipeline(currentState).addStep(uploadState).addStep(bootstrap));
    }

    /**
     * Asks for replacement when nothing is stored, when the incoming version is newer, when the
     * current config is not an ExperimentStateSource, or when the label or key differs. With
     * current version 3, incoming 2, same label and key and an ExperimentStateSource current, it
     * returns false. With a different label it returns true even for the older incoming version.
     */
    private static boolean shouldReplace(final StateSnapshot current, final StateSnapshot incoming)
    {
        if (current == null) {
            return true;
        }

        if (incoming.getConfig().getVersion() > current.getConfig().getVersion()) {
            return true;
        }

        if (!(current.getConfig() instanceof ExperimentStateSource)) {
            return true;
        }

        if (!incoming.getLabel().equals(current.getLabel())) {
            return true;
        }

        return !incoming.getKey().equals(current.getKey());
    }

    public synchronized void addListener(final StateListener listener)
    {
        this.listeners.add(listener);
    }

    /**
     * The report is posted to the default executor, while the bridge call with the checksum runs
     * on this thread under the lock.
     */
    synchronized void reportFetch(final Snapshot result)
    {
        this.context.getEnvironment().post(
                ExecutorHolder.DEFAULT,
                new ReportAction(this, result));

        this.bridge.invoke(STRINGS[10], this.checksum());
    }

    synchronized void flushPending()
    {
        this.context.getEnvironment().post(ExecutorHolder.DEFAULT, new FlushPendingAction(this));
    }

    /**
     * Posted rather than called inline, so listeners run on the executor and not under this lock.
     */
    private synchronized void notifyStateChanged(
            final ExperimentState oldState,
            final ExperimentState newState,
            final StateChange change)
    {
        this.context.getEnvironment().post(
                ExecutorHolder.DEFAULT,
                new NotifyAction(this, oldState, newState, change));
    }

    final synchronized boolean isOverridden()
    {
        return this.currentState != this.liveState;
    }

    public synchronized StateSnapshot currentHandle()
    {
        return this.currentState.getStored();
    }

    /**
     * Returns the snapshot's set when one exists, and otherwise the immutable empty set from
     * Collections.
     */
    public synchronized Set<Long> getActiveIds()
    {
        if (this.snapshot != null) {
            return this.snapshot.getLiveExperiments();
        }

        return Collections.emptySet();
    }

    public synchronized ExperimentState getSnapshot()
    {
        return this.snapshot;
    }
}
