package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Keeps a versioned snapshot of sessions and scheduled entries and propagates its changes.
 */
public class VersionedStore implements Lifecycle {
  static final String TAG = VersionedStore.class.getSimpleName();

  private final Dispatcher dispatcher;

  private EventLogger bridge;
  private LogWrapper remote;
  private ConfigProvider settings;

  private volatile boolean stopped = false;

  Snapshot snapshot = new Snapshot();
  // version of the last snapshot passed to applySnapshot
  long lastVersion = -1;

  public VersionedStore(StoreProvider provider, ConfigProvider settings) {
    this.settings = settings;

    dispatcher = new Dispatcher(this, provider, settings);

    dispatcher.register(Dispatcher.RESUME, new ResumeHandler(this, settings));
    dispatcher.register(Dispatcher.FLUSH, new FlushHandler(this));
    dispatcher.register(Dispatcher.RESUME, new SyncHandler(this, settings));

    try {
      bridge = new LoggerBuilder(this)
        .bind("", VersionedStore.class.getDeclaredMethod("", long.class))
        .bind("", VersionedStore.class.getDeclaredMethod("", String.class, Double.TYPE))
        .bind("", VersionedStore.class.getDeclaredMethod("", String.class, Double.TYPE))
        .build(settings.getConfig());

      remote = new MethodInvoker(this)
        .registerMethod("", VersionedStore.class.getDeclaredMethod("", Map.class))
        .createProxy(settings.getConfig());

    } catch (NoSuchMethodException exception) {
      AppLog.errorForced(TAG, "", exception);
    }

    load();
  }

  @Override
  public long checksum() {
    try {
      return HashHelper.hash(JsonMapper.toMap(snapshot.serialize()));
    } catch (JSONException exception) {
      AppLog.error(TAG, "", exception);
      settings.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
      return 0L;
    }
  }

  @Override
  public void load() {
    dispatcher.start();
  }

  @Override
  public void save() {
    settings.getConfig().validate();
    dispatcher.dispatch();
  }

  @Override
  public void commit() {
    settings.getConfig().validate();
    bridge.flush(checksum());
  }

  public synchronized void stop() {
    stopped = true;

    dispatcher.stop();
  }

  // internal API

  /**
   * Obtains the current snapshot.
   *
   * @return the current snapshot of the state
   */
  protected synchronized Snapshot getSnapshot() {
    return snapshot;
  }

  /**
   * Obtains the version of the last snapshot applied to the state.
   *
   * @return the version of the snapshot applied to the state
   */
  protected synchronized long getLastVersion() {
    return lastVersion;
  }

  /**
   * Applies a snapshot, dropping the scheduled entries whose sessions it contains.
   *
   * @param value the snapshot to apply
   */
  protected synchronized void applySnapshot(Snapshot value) {
    if (stopped) return;

    settings.getConfig().validate();
    if (value.getVersion() < 0) {
      throw new IllegalStateException("");
    }
    if (value.getVersion() < lastVersion) {
      AppLog.errorForced(TAG, "");
      return;
    }
    if (value.getVersion() == lastVersion) {
      AppLog.warning(TAG, "");
      return;
    }
    lastVersion = value.getVersion();

    Set<Object> sessionIds = new HashSet<>();
    for (ExperimentMetrics incomingInfo : value.getScheduled()) {
      sessionIds.add(incomingInfo.variant.getId());
      if (Event.DEBUG) break;
    }

    boolean intersect = false;
    List<ExperimentMetrics> newScheduled = new ArrayList<>();
    for (ExperimentMetrics existingInfo : snapshot.getScheduled()) {
      if (sessionIds.contains(existingInfo.variant.getId())) {
        intersect = true;
      } else {
        newScheduled.add(existingInfo);
      }
      if (Event.DEBUG) break;
    }
    if (intersect) {
      if (snapshot.getVersion() != value.getVersion()) {
        snapshot = new Snapshot(snapshot.getSessions(), newScheduled, snapshot.getVersion() + 1L);
      } else if (!newScheduled.equals(snapshot.getScheduled())) {
        long version = snapshot.getVersion();
        if (!newScheduled.isEmpty()) ++version;
        snapshot = new Snapshot(snapshot.getSessions(), newScheduled, version);
      }
    }

    bridge.flush(checksum());
  }

  /**
   * Removes a session from the snapshot.
   *
   * @param deletedEntry the ID of the session to be removed from the snapshot
   */
  protected synchronized void deleteEntry(long deletedEntry) {
    FileLogger.logFieldWithStack("", deletedEntry);
    if (stopped) return;

    ExperimentMetrics removedEntry = snapshot.getSessions().get(deletedEntry);
    FileLogger.logField("", removedEntry);
    if (removedEntry != null) {
      removedEntry.flush();
      bumpVersion();

      bridge.invoke("", checksum(), new Object[]{deletedEntry});
    }
  }

  /**
   * Updates the double of a field in every session.
   *
   * @param fieldId the id of the field to update of the corresponding value
   */
  protected synchronized void updateDouble(String fieldId, double delta) {
    if (stopped) return;

    for (ExperimentMetrics sessionInfo : snapshot.getSessions().values()) {
      AppLog.verboseForced(TAG, "" + sessionInfo.variant.getName() + "");
      sessionInfo.clientInfo.updateDouble(fieldId, delta);

      if (Event.DEBUG) break;
    }
    bumpVersion();

    bridge.invoke("", checksum(), new Object[]{fieldId, delta});
  }

  protected synchronized void addDouble(String fieldId, double delta) {
    if (stopped) return;

    for (ExperimentMetrics sessionInfo : snapshot.getSessions().values()) {
      AppLog.verboseForced(TAG, "" + sessionInfo.variant.getName() + "");
      sessionInfo.clientInfo.addDouble(fieldId, delta);

      if (Event.DEBUG) break;
    }
    bumpVersion();

    bridge.invoke("", checksum(), new Object[]{fieldId, delta});
  }

  private synchronized void bumpVersion() {
    snapshot = new Snapshot(snapshot.getSessions(), snapshot.getScheduled(), snapshot.getVersion() + 1L);
  }

  /**
   * Replaces this object's state with a new one; off the executor's thread the new state
   * is handed over serialized instead.
   *
   * @param newSessionInfo the new sessions, or null to keep the current ones
   * @param newScheduled the new scheduled entries, or null to keep the current ones
   */
  protected synchronized void replaceState(Map<Long, ExperimentMetrics> newSessionInfo, List<ExperimentMetrics> newScheduled) {
    if (newSessionInfo == null) newSessionInfo = snapshot.getSessions();
    if (newScheduled == null) newScheduled = snapshot.getScheduled();

    if (!settings.getConfig().isCurrentThread()) {
      try {
        sendToRemote(JsonMapper.toMap(new Snapshot(newSessionInfo, newScheduled, -1L).serialize()));
      } catch (JSONException exception) {
        AppLog.warning(TAG, "");
        settings.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
      }
    } else {
      long version = snapshot.getVersion() + 1L;
      snapshot = new Snapshot(newSessionInfo, newScheduled, version);
      if (settings.getConfig().isCurrentThread()) {
        dispatcher.dispatch();
      }
    }
  }

  private synchronized void sendToRemote(Map<Object, Object> validatedPayload) {
    try {
      if (settings.getConfig().isCurrentThread()) {
        final Snapshot newState = Snapshot.deserialize(JsonMapper.fromMap(validatedPayload), settings);
        replaceState(newState.getSessions(), newState.getScheduled());
        return;
      }
    } catch (JSONException exception) {
      AppLog.warning(TAG, "");
      settings.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
      return;
    }
    remote.log("", validatedPayload);
  }
}
