/*
 * Coordinates the SDK's experiment state: it holds the current feature configuration, tracks which
 * experiments are active and which the user has taken part in, records events and metrics, and
 * pushes them out through a flusher. Public calls mostly guard on the shutdown flag, lock on this
 * object, then delegate to the ExperimentConfigManager, SyncManager, EventLog and VariantManager
 * it wires together in the constructor. A sync started by startSync comes back through the static
 * bridge methods into processSyncResult and applySyncResult, which refresh allowed event types,
 * enrollment records and participation data before notifying listeners. Listener callbacks are
 * captured under the lock but dispatched on the main thread outside it.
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

/**
 * Most state changes hold the instance lock. Callbacks to application listeners are handed to
 * Guard.runOnMainThread after the lock is released, so listener code never runs while this object
 * is locked.
 */
public class StateProvider {

    /**
     * Used as the log tag for every Logger call in this class.
     */
    static final String CLASS_NAME = StateProvider.class.getSimpleName();

    private final Context appContext;

    final boolean enabled;
    final EventLog eventLog;
    final EnvManager flusher;

    private final UserContextHolder config;

    private final String appKey;

    private String customerUserId;

    private final SyncManager statsRecorder;

    private final VariantManager attributes;

    private final FeatureFlagStore featureFlags;
    private final SessionManager sessionManager;
    private final AssignmentStore assignments;

    private final KeyValueStore overrides;

    private final ConfigStore stateStore;

    /**
     * Running total of retry adjustments; handleRetryCount only changes it on the sync thread, and
     * experiments resume when it returns to zero.
     */
    private int pendingCount = 0;

    private final AttributeStore attributeStore;

    /**
     * Volatile so the unsynchronized early checks in methods such as enrollUser and
     * trackEventOfType see a shutdown made on another thread.
     */
    volatile boolean shutdown = false;

    /**
     * Copy-on-write lists let listeners be iterated without holding the lock while other threads
     * add or remove entries.
     */
    List<Callback> stateListeners = new CopyOnWriteArrayList<>();

    private Apptimize.OnExperimentRunListener experimentRunListener;

    private Apptimize.OnTestRunListener testRunListener;

    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();

    /**
     * Experiments already enrolled since the last sync result; applySyncResult clears it, so each
     * experiment is recorded at most once per sync cycle.
     */
    private final Set<Long> processedExperimentIds = new HashSet<>();

    private final Set<Long> activeExperimentIds;

    private final ExperimentConfigManager experiments;

    private List<EventSink> enrollmentListeners = new CopyOnWriteArrayList<>();

    private boolean runInBackground;

    private final boolean reflectionEnabled;

    private final TaskScheduler executor;

    EnrollmentNotifier enrollmentNotifier;

    private Method trackMethod = null;

    private Method setParticipationMethod = null;

    /**
     * Source of the current configuration state (event types and settings) read by createSnapshot
     * and applySyncResult.
     */
    private SyncSession configSnapshot;

    /**
     * Initial refresh that the constructor may defer during startup; runDeferredTasks runs it at
     * most once and then drops it.
     */
    private BaseTask pendingRefresh;

    private SdkThreadInvoker scheduledTask;

    private SdkContext sdkContext;

    /**
     * Null means stale: the notify methods and enrollExperiment reset these caches, and the
     * getters rebuild them on the next call.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> winnerInfoCache = null;
    /**
     * Stays null until the first sync result arrives; while null, events are not filtered by type.
     */
    private Set<EventData> allowedEventTypes = null;

    /**
     * Runs the deferred startup refresh only when no configuration has been loaded yet; in every
     * case the task is discarded so it cannot run twice.
     */
    public void runDeferredTasks() {
        final FeatureSet configState = getConfigState();
        if (configState == null && pendingRefresh != null) {
            pendingRefresh.run();
        }
        pendingRefresh = null;
    }

    /**
     * Sends an unenrollment callback with reason CUSTOMER_USER_ID_CHANGED for each variant the
     * given configuration reports as enrolled; a null configuration is ignored.
     */
    private void unenrollAll(FeatureSet config) {
        if (config == null) {
            return;
        }
        for (AbVariant variant : config.getVariants(config.getEnrolledIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * The diff walks both configurations and reports changes to a FeatureChangeListener that calls
     * back into this provider.
     */
    private void notifyConfigChange(FeatureSet from, FeatureSet to) {
        FeatureSet.diff(from, to, new FeatureChangeListener(this));
    }

    public StateProvider(ConfigStore stateStore,
                         EventLog eventLog,
                         AttributeStore attributeStore,
                         SyncManager statsRecorder,
                         VariantManager attributes,
                         FeatureFlagStore featureFlags,
                         SessionManager sessionManager,
                         AssignmentStore assignments,
                         Apptimize.OnExperimentRunListener experimentRunListener,
                         Apptimize.OnTestRunListener testRunListener,
                         Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                         List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                         KeyValueStore overrides,
                         String appId,
                         String appKey,
                         String customerUserId,
                         Map<String, Object> userAttributes,
                         Map<String, Object> deviceAttributes,
                         JsonFileStore storage1,
                         JsonFileStore storage2,
                         ExperimentListener experimentListener,
                         EnvManager flusher,
                         Context context,
                         SdkContext sdkContext,
                         SyncSession configSnapshot,
                         boolean enabled,
                         boolean reflectionEnabled,
                         boolean runInBackground,
                         boolean startup) {
        // Constructor order matters: fields are assigned first, then helpers that take this object
        // are created, so they never see unset fields.
        this.config = sdkContext.getConfigHolder();
        this.stateStore = stateStore;
        this.eventLog = eventLog;
        this.attributeStore = attributeStore;
        this.statsRecorder = statsRecorder;
        this.attributes = attributes;
        this.featureFlags = featureFlags;
        this.sessionManager = sessionManager;
        this.assignments = assignments;
        this.overrides = overrides;
        this.appKey = appKey;
        this.customerUserId = customerUserId;
        this.flusher = flusher;
        appContext = context;
        this.sdkContext = sdkContext;
        this.experimentRunListener = experimentRunListener;
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.enabled = enabled;
        this.configSnapshot = configSnapshot;
        this.reflectionEnabled = reflectionEnabled;
        this.runInBackground = runInBackground;
        executor = new TaskScheduler(ExecutorHolder.SCHEDULER_EXECUTOR);

        // Optional reflection hooks are looked up once here; if the target class is absent the
        // method references stay null and invokeReflectionHooks does nothing.
        loadReflectionHooks();

        enrollmentNotifier = new EnrollmentNotifier(this);
        enrollmentNotifier.start();

        // Builds an invoker that reposts handleRetryCount onto the sync thread when it is called
        // from elsewhere; if the method lookup fails only an error is logged.
        try {
            scheduledTask = new SdkThreadInvokerBuilder(this)
                    .withMethod(STRINGS[0], ReflectionUtil.declaredMethod(StateProvider.class, Integer.class))
                    .build(sdkContext.getSyncThread());
        } catch (NoSuchMethodException e) {
            Logger.errorWithThrowableDefaultTag(CLASS_NAME, STRINGS[2], e);
        }

        this.sessionManager.setSessionHook(new SessionHook(this));

        // Parameter providers consulted by the ExperimentConfigManager, in this order:
        // snapshot-based coordinator, session parameters, then the supplied experiment listener.
        List providers = new ArrayList<>();
        providers.add(new ParameterCoordinator(configSnapshot));
        providers.add(this.sessionManager.getParameterProvider());
        providers.add(experimentListener);

        this.experiments = new ExperimentConfigManager(
                stateStore,
                storage1,
                storage2,
                providers,
                this,
                configSnapshot,
                featureFlags,
                appKey,
                customerUserId,
                appId,
                sdkContext,
                this.sessionManager.getSessionData());

        flusher.register(this);

        this.experiments.addListener(new SessionListenerAdapter(this));

        // The non-short-circuit | makes both attribute sets get recorded even when the first call
        // already reports a change; if either changed, enrollments for all active experiments are
        // re-recorded.
        if (this.attributes.recordEvent(EventType.USER_ATTRIBUTES, userAttributes) |
                this.attributes.recordEvent(EventType.DEVICE_ATTRIBUTES, deviceAttributes)) {

            List records = new LinkedList<>();
            for (Long id : getActiveExperimentIds()) {
                records.add(buildEnrollmentRecord(id));
            }

            eventLog.recordEnrollments(getActiveExperimentIds(), records);
        }

        // During startup with a stored assignment the refresh is deferred to runDeferredTasks;
        // otherwise (not startup, or nothing stored yet) it runs at once.
        pendingRefresh = new RefreshTask(this);
        Assignment assignment = stateStore.get();
        if (assignment != null) {
            // Restores the active experiment set persisted from an earlier run; with nothing
            // stored the set starts empty.
            activeExperimentIds = assignment.getActiveExperimentIds();
            Logger.infoDefaultTag(CLASS_NAME, STRINGS[1] + activeExperimentIds.toString());
        } else {
            activeExperimentIds = new HashSet<>();
        }

        if ((!startup) || (assignment == null)) {
            pendingRefresh.run();
            pendingRefresh = null;
        }
    }

    /**
     * Starts a state refresh whose follow-up task is a StateResetTask.
     */
    final synchronized void refreshEnrollments() {
        startSync(new StateResetTask(this));
    }

    /**
     * Passes the current sync state, active experiment IDs, background flag and a fresh snapshot
     * to the manager, which applies the configuration or queues it.
     */
    synchronized void trackInternal(Command session,
                                    String event,
                                    String rawEvent,
                                    boolean isCommand) {
        if (shutdown) {
            return;
        }
        experiments.applyConfigOrQueue(session, event, rawEvent, isCommand,
                statsRecorder.getState(),
                activeExperimentIds,
                runInBackground, createSnapshot(), null);
    }

    /**
     * Runs the tracking work on the scheduler executor through a ConfigFetchTask rather than on
     * the caller's thread.
     */
    void trackEventAsync(Command session,
                         String event,
                         String rawEvent,
                         boolean isCommand) {
        executor.execute(new ConfigFetchTask(this, session, event, rawEvent, isCommand));
    }

    /**
     * Like trackInternal but through applyUpdate, with a callback the manager runs when the update
     * finishes.
     */
    public synchronized void trackEventWithCallback(Command session,
                                                    String event,
                                                    String eventType,
                                                    BaseTask callback) {
        if (shutdown) {
            return;
        }
        experiments.applyUpdate(session, event, eventType,
                statsRecorder.getState(),
                activeExperimentIds,
                runInBackground,
                createSnapshot(), callback);
    }

    public synchronized void trackEventFor(Command session) {
        if (shutdown) {
            return;
        }
        experiments.activateConfig(session);
    }

    public synchronized void flushEvents() {
        if (shutdown) {
            return;
        }
        experiments.handleFailure();
    }

    /**
     * Captures the sync token before refreshing so ResultCallback can hand that same token back to
     * processSyncResult or applySyncResult, and then run the next task.
     */
    private synchronized void startSync(BaseTask next) {
        StateChange syncToken = statsRecorder.getState();
        experiments.refreshState(syncToken, activeExperimentIds, runInBackground, createSnapshot(),
                new ResultCallback(this, syncToken, next));
    }

    /**
     * After a sync, stores participation data for the loaded configuration and flushes at once
     * when the token's version is newer than the recorder's or events are still pending; otherwise
     * it waits for a scheduled flush.
     */
    private synchronized void processSyncResult(StateChange syncToken) {
        Logger.debug(CLASS_NAME, STRINGS[41]);

        FeatureSet configState = getConfigState();
        if (configState != null) {
            assignments.update(configState);
        }
        if ((syncToken.getVersion() > statsRecorder.getVersion()) ||
                (eventLog.hasPendingEvents())) {
            flusher.flushNow();
        }
    }

    /**
     * Applies a finished sync: refreshes the allowed event types, clears processed IDs so
     * enrollments can be recorded again, and rebuilds one enrollment record per active experiment.
     */
    private synchronized void applySyncResult(boolean useDefaultTimeout, StateChange syncToken) {
        allowedEventTypes = configSnapshot.getState().getEventTypes();
        eventLog.setAllowedEventTypes(allowedEventTypes);
        processedExperimentIds.clear();

        List records = new LinkedList<>();
        for (Long id : getActiveExperimentIds()) {
            records.add(buildEnrollmentRecord(id));
        }

        // A default-timeout reset passes -1; otherwise the session's timeout from the current user
        // state is used.
        if (useDefaultTimeout) {
            eventLog.resetEnrollments(-1, getActiveExperimentIds(), records);
        } else {
            int timeout = getUserState().getSession().getTimeout();
            eventLog.resetEnrollments(timeout, getActiveExperimentIds(), records);
        }

        assignments.update(getConfigState());
        // Replaces the recorder's counters with the entries carried by the sync token.
        statsRecorder.replaceState(syncToken.getEntryMap(), syncToken.getEntries());

        Map overrideValues;
        // A failure while reading overrides is logged and treated as an empty override map, so the
        // rest of the sync result still applies.
        try {
            overrideValues = overrides.asMap();
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(CLASS_NAME, STRINGS[29], e);
            overrideValues = new HashMap<>();
        }
        // Enrollments are recorded again only when the override attributes actually changed.
        if (attributes.recordEvent(EventType.OVERRIDE_ATTRIBUTES, overrideValues)) {
            eventLog.recordEnrollments(getActiveExperimentIds(), records);
        }

        // Final steps in order: schedule a flush, queue the background action batch, then tell
        // listeners that experiments were processed.
        flusher.scheduleFlush();
        submitActionBatch();
        notifyExperimentsProcessed();
    }

    final synchronized void submitActionBatch() {
        ExecutorHolder.BACKGROUND_EXECUTOR.submit(new ActionBatch(this));
    }

    /**
     * Clears both info caches and copies the listener list under the lock, then notifies the copy
     * on the main thread so later list changes do not affect this round.
     */
    final void notifyExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            Logger.verbose(CLASS_NAME, STRINGS[4]);

            testInfoCache = null;
            winnerInfoCache = null;

            listeners = new LinkedList<>(experimentsProcessedListeners);
        }
        Guard.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    /**
     * The listener is read under the lock, but test info is built and the callback posted outside
     * it; with no listener set nothing is built.
     */
    private void notifyUnenrolled(AbVariant variant,
                                  Apptimize.UnenrollmentReason reason) {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.verbose(CLASS_NAME, STRINGS[43]);

            testInfoCache = null;
            winnerInfoCache = null;

            listener = enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            Guard.runOnMainThread(new UnenrolledNotifier(this, listener, testInfo, reason));
        }
    }

    private void notifyEnrolled(AbVariant variant) {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.verbose(CLASS_NAME, STRINGS[48]);

            testInfoCache = null;
            winnerInfoCache = null;

            listener = enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            Guard.runOnMainThread(new EnrolledNotifier(this, listener, testInfo));
        }
    }

    /**
     * Uses a timeout of 0 when there is no user state yet; otherwise the current session's
     * timeout.
     */
    final synchronized StateSnapshot createSnapshot() {
        int timeout = 0;
        if (getUserState() != null) {
            timeout = getUserState().getSession().getTimeout();
        }
        return new StateSnapshot(overrides,
                getAttributesMap(),
                getRawAttributes(),
                getFeatureFlags(),
                getCachedAttributes(),
                getSegments(),
                configSnapshot.getState(),
                timeout);
    }

    /**
     * Each change to the active set triggers a resync and then writes the set into the stored
     * assignment.
     */
    public synchronized void addActiveExperiment(Long experimentId) {
        if (shutdown) {
            return;
        }
        activeExperimentIds.add(experimentId);
        refreshEnrollments();
        persistActiveIds();
    }

    public synchronized void removeActiveExperiment(Long experimentId) {
        if (shutdown) {
            return;
        }
        activeExperimentIds.remove(experimentId);
        refreshEnrollments();
        persistActiveIds();
    }

    public synchronized void clearActiveExperiments() {
        if (shutdown) {
            return;
        }
        activeExperimentIds.clear();
        refreshEnrollments();
        persistActiveIds();
    }

    public synchronized void addStateListener(Callback listener) {
        stateListeners.add(listener);
    }

    public synchronized void addEnrollmentListener(EventSink listener) {
        enrollmentListeners.add(listener);
    }

    /**
     * Without a stored assignment an error is logged and nothing is written; the in-memory set
     * keeps the change.
     */
    public synchronized void persistActiveIds() {
        if (shutdown) {
            return;
        }
        Assignment state = stateStore.get();
        if (state == null) {
            Logger.error(CLASS_NAME, STRINGS[80]);
            return;
        }
        state = state.withActiveExperimentIds(activeExperimentIds);
        stateStore.set(state);
    }

    /**
     * Copies the current user-context ID and data from the config holder into the stored
     * assignment; skipped with an error log when nothing is stored.
     */
    public synchronized void updateUserContext() {
        if (shutdown) {
            return;
        }
        Assignment state = stateStore.get();
        if (state == null) {
            Logger.error(CLASS_NAME, STRINGS[42]);
            return;
        }
        state = state.withUserContext(config.getUserContextId(),
                config.getUserContextData());
        stateStore.set(state);
    }

    public synchronized Long getStoredUserId() {
        Assignment state = stateStore.get();
        if (state != null) {
            return state.getUserId();
        }
        return null;
    }

    /**
     * Called with positive or negative counts. On the sync thread it adds to pendingCount and
     * resumes the manager only when the total is zero; e.g. +1 then -1 gives 0 and resumes. Calls
     * from other threads are reposted to the sync thread.
     */
    private void handleRetryCount(Integer retryCount) {
        Logger.debugLocalOnly(CLASS_NAME, STRINGS[57] + retryCount);
        if (sdkContext.getSyncThread().isCurrentThread()) {
            pendingCount += retryCount;
            Logger.debugLocalOnly(CLASS_NAME, STRINGS[59] + pendingCount);
            if (pendingCount != 0) {
                return;
            }
            synchronized (this) {
                experiments.resume();
                return;
            }
        }
        scheduledTask.invoke(STRINGS[58], retryCount);
    }

    /**
     * Hands the handler a callback object bound to this provider.
     */
    public void setRequestHandler(ResultHandler handler) {
        handler.onResult(new ForegroundSyncCallbacks(this));
    }

    public void removeEvents(List<UiComponent> events) {
        if (shutdown) {
            return;
        }
        eventLog.removeComponents(events);
    }

    public void addEvents(List<UiComponent> events) {
        if (shutdown) {
            return;
        }
        eventLog.addComponents(events);
    }

    /**
     * Experiment values take priority over instant-update values for the same name; the experiment
     * ID found by name is reported to enrollment listeners in the finally block, after the lock is
     * released and even when no value is returned.
     */
    public BaseValue getVariable(String name) {
        if (shutdown) {
            return null;
        }
        Long experimentId = null;

        try {
            synchronized (this) {

                FeatureSet config = getConfigState();
                if (config == null) {
                    return null;
                }

                experimentId = config.getExperimentIdsByName().get(name);

                BaseValue value = config.getExperimentValues().get(name);
                if (value != null) {
                    return value;
                }

                BaseValue instantValue = config.getInstantUpdateValues().get(name);
                if (instantValue != null) {
                    // Only the log message differs between the two kinds of instant value; the
                    // value is returned either way.
                    if (instantValue instanceof TestRecord) {
                        Logger.debugDefaultTag(CLASS_NAME, STRINGS[62] + Flags.formatName(name) + STRINGS[60]);
                    } else {
                        Logger.debugDefaultTag(CLASS_NAME, STRINGS[63] + Flags.formatName(name) + STRINGS[61]);
                    }
                }

                return instantValue;
            }
        } finally {
            if (experimentId != null) {
                notifyEnrollmentListeners(experimentId);
            }
        }
    }

    /**
     * Iterates the copy-on-write list, so listeners may be added during notification without
     * error.
     */
    private void notifyEnrollmentListeners(long experimentId) {
        for (EventSink listener : enrollmentListeners) {
            listener.onEnrolled(experimentId);
        }
    }

    private void notifyEventListeners(String eventName, EventData eventType, Map<String, Object> event) {
        for (EventSink listener : enrollmentListeners) {
            listener.recordEvent(eventName, eventType, event);
        }
    }

    /**
     * Reads the listeners and variant under the lock. When mappingOnly is true it also runs the
     * reflection hooks and publishes two entries for the test info, one built with false and one
     * with true.
     */
    private void notifyRunListeners(Long experimentId, boolean mappingOnly) {
        final Apptimize.OnExperimentRunListener experimentListener;
        final Apptimize.OnTestRunListener testListener;
        AbVariant variant = null;
        ApptimizeTestInfo info = null;
        synchronized (this) {

            final FeatureSet state = getConfigState();
            if (state == null) {
                return;
            }

            experimentListener = experimentRunListener;
            testListener = testRunListener;

            // Only a Command session can supply variants; for any other session type no variant is
            // found and only the test-run path is skipped as well.
            Session source = state.getAssignment().getSession();
            if (source instanceof Command) {
                variant = ((Command) source).getVariant(experimentId);
                info = variant == null ? null : buildTestInfo(variant);
                if (mappingOnly) {
                    invokeReflectionHooks(variant);
                    Set entries = new HashSet<>();
                    entries.add(EnrollmentNotifier.buildEntry(info, Boolean.valueOf(false)));
                    entries.add(EnrollmentNotifier.buildEntry(info, Boolean.valueOf(true)));
                    enrollmentNotifier.publish(entries);
                }
            }
        }
        // The debug report and experiment callback need a variant; the test-run callback needs
        // built test info, which exists only when a variant was found.
        if (variant != null) {
            String prefix = STRINGS[16] + mappingOnly + STRINGS[17] +
                    ((experimentListener == null) ? STRINGS[18] : STRINGS[19]);

            DebugHooks.report(prefix + " " +
                            variant.getExperimentId() +
                            "" +
                            variant.getTestName() +
                            "" +
                            variant.getVariantName()
            );
            if (experimentListener != null) {
                Guard.runOnMainThread(new ExperimentRunNotifier(this, experimentListener, variant, mappingOnly));
            }
        }
        if (info != null && testListener != null) {
            Guard.runOnMainThread(new TestRunNotifier(this, testListener, info, mappingOnly));
        }
    }

    /**
     * Enrolls by test name: the name must map to an experiment ID, have a variant, and be present
     * among the experiment values. Participation is marked even on a repeat, but the enrollment is
     * recorded, reported and flushed only the first time in a sync cycle.
     */
    public synchronized void enrollExperiment(String testName) {
        if (shutdown) {
            return;
        }
        Logger.verbose(CLASS_NAME, STRINGS[40]);

        testInfoCache = null;
        winnerInfoCache = null;

        FeatureSet config = getConfigState();
        if (config == null) {
            return;
        }

        Long flagId = config.getExperimentIdsByName().get(testName);
        if (flagId == null) {
            return;
        }

        AbVariant variant = findVariant(flagId);
        if (variant == null) {
            return;
        }

        if (config.getExperimentValues().containsKey(testName)) {
            // The returned flag is passed on as the mappingOnly argument to notifyRunListeners.
            boolean result = assignments.markParticipated(flagId, variant.getPhase());

            if (!processedExperimentIds.add(flagId)) {
                return;
            }

            if (DebugHooks.sink != null) {
                DebugHooks.report(STRINGS[39] + flagId + "" + variant.getTestName() + "" + variant.getVariantName());
            }
            statsRecorder.recordEnrollment(flagId);
            eventLog.recordEnrollment(buildEnrollmentRecord(flagId));
            notifyRunListeners(flagId, result);
            ensureEnrollmentRecorded(flagId);

            flusher.scheduleFlush();
        }
    }

    /**
     * Prefers the manager's current record and falls back to the configuration's assignment;
     * returns null without a record or when the session is not a Command.
     */
    private AbVariant findVariant(long flagId) {
        Assignment assignment = experiments.getCurrentRecord();
        if (assignment == null) {
            assignment = getConfigState().getAssignment();
            if (assignment == null) {
                return null;
            }
        }
        Session source = assignment.getSession();
        if (!(source instanceof Command)) {
            return null;
        }
        return ((Command) source).getVariant(flagId);
    }

    /**
     * Missing variants yield a record with cycle and phase both -1, so the ID is still recorded.
     */
    TimeRange buildEnrollmentRecord(long flagId) {
        AbVariant variant = findVariant(flagId);
        if (variant == null) {
            return new TimeRange(flagId, -1L, -1L);
        }
        return new TimeRange(variant.getExperimentId(), variant.getCycle(), variant.getPhase());
    }

    /**
     * Stores the variant's phase as a participation attribute under two keys, one from the
     * experiment ID and cycle, one from the test ID and cycle. It is skipped when no variant
     * exists, the phase is -1, or both keys are already set.
     */
    private void ensureEnrollmentRecorded(long flagId) {
        AbVariant variant = findVariant(flagId);
        if (variant == null) {
            return;
        }
        if (variant.getPhase() == -1) {
            return;
        }
        String countName = "" + flagId + "" + variant.getCycle();
        String baseCountName = "" + variant.getTestId() + "" + variant.getCycle();
        if ((attributes.getAttribute(EventType.PARTICIPATION, countName) != null) &&
                (attributes.getAttribute(EventType.PARTICIPATION, baseCountName) != null)) {
            Logger.verboseDefaultTag(CLASS_NAME, STRINGS[12]);
            return;
        }
        Logger.verboseDefaultTag(CLASS_NAME, STRINGS[14] + countName + STRINGS[13] +
                baseCountName + STRINGS[11] +
                String.valueOf(variant.getPhase()));
        // Participation updates go through updateAttributes, which returns before sendStateUpdate
        // for this type, so these writes do not start a resync.
        setAttribute(EventType.PARTICIPATION, countName, new Integer(variant.getPhase()));
        setAttribute(EventType.PARTICIPATION, baseCountName, new Integer(variant.getPhase()));
    }

    /**
     * Enrolls by experiment ID. A repeat within the same sync cycle only logs and returns without
     * notifying listeners; a first enrollment always counts in the stats recorder, but writes an
     * event-log record and run callbacks only for active experiments.
     */
    public void enrollUser(long flagId) {
        if (shutdown) {
            EventLogger.logMessage(STRINGS[6] + flagId);
            return;
        }
        EventLogger.logMessage(STRINGS[7] + flagId);

        synchronized (this) {
            if (!processedExperimentIds.add(flagId)) {
                EventLogger.logEvent(STRINGS[9], Long.valueOf(flagId));
                if (getActiveExperimentIds().contains(flagId)) {
                    EventLogger.logEvent(STRINGS[10], Long.valueOf(flagId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                statsRecorder.recordEnrollment(flagId);

                if (getActiveExperimentIds().contains(flagId)) {
                    EventLogger.logEvent(STRINGS[8], Long.valueOf(flagId));
                    eventLog.recordEnrollment(buildEnrollmentRecord(flagId));
                    boolean result = false;
                    AbVariant variant = findVariant(flagId);
                    if (variant != null) {
                        result = assignments.markParticipated(flagId, variant.getPhase());
                    }
                    notifyRunListeners(flagId, result);
                    ensureEnrollmentRecorded(flagId);
                }

                flusher.scheduleFlush();
            }
        } finally {
            notifyEnrollmentListeners(flagId);
        }
    }

    /**
     * Adds the value to the named counter and logs a custom event carrying the value.
     */
    public void recordMetric(String name, double count) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            statsRecorder.applyDouble(name, count);

            Map<String, Object> event = new HashMap<>();
            event.put(STRINGS[3], count);
            eventLog.recordEvent(name, EventData.CUSTOM_EVENT, event);
            notifyEventListeners(name, EventData.CUSTOM_EVENT, event);

            flusher.scheduleFlush();
        }
    }

    /**
     * Same path as recordMetric with an increment of 1.0 and an event with no properties.
     */
    public void trackCount(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            statsRecorder.applyDouble(name, 1.0);

            Map<String, Object> event = new HashMap<>();
            eventLog.recordEvent(name, EventData.CUSTOM_EVENT, event);
            notifyEventListeners(name, EventData.CUSTOM_EVENT, event);

            flusher.scheduleFlush();
        }
    }

    /**
     * A null name is rejected with NullPointerException after the debug report. Until sync
     * provides the allowed types every event is kept and the log is told the filter is missing;
     * afterwards events of other types are dropped before listeners see them.
     */
    public void trackEventOfType(String eventName, EventData eventData, Map<String, Object> eventAttributes) {
        if (shutdown) {
            return;
        }
        if (DebugHooks.sink != null) {
            DebugHooks.report(STRINGS[26] + eventData + STRINGS[25] +
                    ((eventName == null) ? STRINGS[27] : eventName) + "");
        }
        if (eventName == null) {
            throw new NullPointerException(STRINGS[28]);
        }

        if (allowedEventTypes == null) {
            eventLog.onEventFilterMissing();
        } else if (!allowedEventTypes.contains(eventData)) {
            return;
        }

        notifyEventListeners(eventName, eventData, eventAttributes);

        synchronized (this) {
            // Session and app events are logged but not counted in the stats recorder; other types
            // are counted under their prefix plus the derived name.
            if ((eventData != EventData.SESSION_EVENT) &&
                    (eventData != EventData.APP_EVENT)) {
                statsRecorder.applyDouble(eventData.getV3Prefix() +
                                buildEventName(eventName, eventData, eventAttributes),
                        1.0
                );
            }
            eventLog.recordEvent(eventName,
                    eventData,
                    eventAttributes
            );

            flusher.scheduleFlush();
        }
    }

    /**
     * Only view and interaction events get a composed name; others keep the given name. Parts read
     * from the attributes are appended in order, and a separator is added only when something
     * already precedes the new part.
     */
    private static String buildEventName(String name,
                                         EventData eventData, Map<String, Object> eventAttributes) {
        if (eventData != EventData.VIEW_EVENT && eventData != EventData.INTERACTION_EVENT) {
            return name;
        }
        String eventName = "";
        if (eventAttributes.containsKey(STRINGS[64])) {
            eventName += eventAttributes.get(STRINGS[68]);
        }
        if (STRINGS[72].equals(eventAttributes.get(STRINGS[66]))) {
            if (eventAttributes.containsKey(STRINGS[73])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[78];
                }
                eventName += eventAttributes.get(STRINGS[77]);
            }
        } else if (STRINGS[69].equals(eventAttributes.get(STRINGS[71]))) {
            if (eventAttributes.containsKey(STRINGS[79])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[75];
                }
                eventName += eventAttributes.get(STRINGS[67]);
            }
        }
        if (eventAttributes.containsKey(STRINGS[65])) {
            if (eventName.length() > 0) {
                eventName += STRINGS[76] + eventAttributes.get(STRINGS[74]) + "";
            } else {
                eventName += eventAttributes.get(STRINGS[70]);
            }
        }
        return eventName;
    }

    /**
     * Unlike the other tracking methods, this one neither updates the stats recorder nor notifies
     * event listeners.
     */
    public void trackCustomEvent(String eventName, Map<String, Object> eventProperties) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            eventLog.recordCustomEvent(
                    eventName,
                    eventProperties
            );

            flusher.scheduleFlush();
        }
    }

    /**
     * Event listeners are notified before the lock is taken, then the counter is incremented and
     * the event logged under the lock.
     */
    public void trackConversion(String name) {
        if (shutdown) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        notifyEventListeners(name, EventData.CUSTOM_EVENT, event);
        synchronized (this) {
            statsRecorder.applyDouble(name, 1.0);
            eventLog.recordEvent(
                    name,
                    EventData.CUSTOM_EVENT,
                    event
            );
            flusher.scheduleFlush();
        }
    }

    /**
     * Uses revertDouble instead of applyDouble on the recorder; the logged event carries the
     * value.
     */
    public void recordMetricValue(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            statsRecorder.revertDouble(name, value);

            Map<String, Object> event = new HashMap<>();
            event.put(STRINGS[24], value);
            eventLog.recordEvent(name, EventData.CUSTOM_EVENT, event);
            notifyEventListeners(name, EventData.CUSTOM_EVENT, event);

            flusher.scheduleFlush();
        }
    }

    /**
     * Gathers everything to send under the lock, then uploads outside it so the network call does
     * not block other callers. It returns early without a user record or with no experiments in
     * the session.
     */
    public void uploadEvents() {
        if (shutdown) {
            return;
        }

        List active;

        Assignment userState;

        StateChange syncToken;

        Map<String, Object> customerTraits;
        Map<String, Object> deviceTraits;

        long syncedVersion;

        List<JSONObject> events = null;

        synchronized (this) {
            userState = experiments.getCurrentRecord();
            if (userState == null) {
                Logger.verbose(CLASS_NAME, STRINGS[49]);
                return;
            }

            syncToken = statsRecorder.getState();

            customerTraits = attributes.getUserAttributes();
            deviceTraits = attributes.getDeviceAttributes();
            syncedVersion = statsRecorder.getVersion();

            events = eventLog.getPendingEvents();

            filterProperties(events);

            active = userState.getSession().getExperiments();
            if ((active == null) || (active.size() == 0)) {
                Logger.verbose(CLASS_NAME, STRINGS[50]);
                return;
            }
        }

        HttpURLConnection connection = flusher.upload(active,
                userState,
                syncToken,
                customerTraits,
                deviceTraits,
                syncedVersion,
                events,
                getConfigState()
        );
        // A null connection means nothing was sent: the recorder state and pending events are left
        // unchanged for a later attempt.
        if (connection == null) {
            return;
        }

        // Only after a successful upload is the captured token applied and the sent events handed
        // back to the log.
        statsRecorder.applyState(syncToken);
        eventLog.onUploaded(events, connection);
    }

    /**
     * Removes, from each event's nested property object, keys whose first character maps to an
     * event type that sync has not allowed. Events without that object are skipped, and nothing is
     * removed before sync has set the allowed types.
     */
    protected void filterProperties(List<JSONObject> events) {
        for (JSONObject eventJSON : events) {
            JSONObject all = eventJSON.optJSONObject(STRINGS[15]);
            if (all == null) {
                continue;
            }
            Iterator keys = all.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // The prefix is the key's first character; an empty key uses an empty prefix
                // instead of throwing.
                EventData type = EventLogRecord.eventDataByPrefix.get(key.substring(0, Math.min(1, key.length())));

                if ((type != null) && (allowedEventTypes != null) &&
                        !allowedEventTypes.contains(type)) {
                    keys.remove();
                }
            }
        }
    }

    /**
     * The flag is set first so guarded methods return early while the log, recorder and flusher
     * are stopped.
     */
    public synchronized void shutdown() {
        shutdown = true;

        eventLog.shutdown();
        statsRecorder.stop2();
        flusher.shutdown();
    }

    /**
     * Returns an empty list after shutdown or when no configuration is loaded.
     */
    public synchronized List<VariantEntry> getActiveExperiments() {
        if (shutdown) {
            return new ArrayList<>();
        }
        FeatureSet active = experiments.getSnapshot();
        if (active == null) {
            return new ArrayList<>();
        }
        return active.getEntries();
    }

    public synchronized Assignment getUserState() {
        return experiments.getCurrentRecord();
    }

    public synchronized void setUserAttributes(Map<String, Object> userAttributes) {
        updateAttributes(EventType.USER_ATTRIBUTES, userAttributes);
    }

    public synchronized Object getAttribute(EventType type, String name) {
        return attributes.getAttribute(type, name);
    }

    /**
     * Wraps the single name and value in an AttributeUpdate map and routes it through
     * updateAttributes.
     */
    public synchronized void setAttribute(EventType type, String name, Object value) {
        updateAttributes(type, new AttributeUpdate(this, name, value));
    }

    /**
     * Resyncs only when the attributes really changed and the type is not PARTICIPATION.
     */
    public synchronized void updateAttributes(EventType type, Map<String, Object> updates) {
        if (shutdown) {
            return;
        }
        boolean changed = attributes.recordEvent(type, updates);
        if (!changed) {
            return;
        }
        if (type == EventType.PARTICIPATION) {
            return;
        }
        sendStateUpdate(STRINGS[5]);
    }

    public synchronized void removeAttribute(EventType type) {
        removeAttributes(Arrays.asList(type));
    }

    /**
     * Clears every listed type, then requests one resync for the whole batch.
     */
    public synchronized void removeAttributes(List<EventType> types) {
        if (shutdown) {
            return;
        }
        for (EventType type : types) {
            attributes.storeEvent(type);
        }
        sendStateUpdate(STRINGS[38]);
    }

    /**
     * A resync is started only when the current record's session is a Command; otherwise the
     * update stays local.
     */
    private synchronized void sendStateUpdate(String reason) {
        Assignment assignment = experiments.getCurrentRecord();
        if ((assignment != null) && (assignment.getSession() instanceof Command)) {
            startSync(new DebugLogTask(this, reason));
        }
    }

    /**
     * Resolves an optional class and its two static methods by name. A missing class leaves both
     * methods null; a missing method logs an error, leaving setParticipationMethod unset if it
     * failed first.
     */
    private synchronized void loadReflectionHooks() {
        try {
            Class<?> clazz = Class.forName(STRINGS[32]);
            trackMethod = clazz.getDeclaredMethod(STRINGS[34], String.class, Map.class);
            setParticipationMethod = clazz.getDeclaredMethod(STRINGS[33], String.class, String[].class);
            Logger.infoDefaultTag(CLASS_NAME, STRINGS[30]);
        } catch (ClassNotFoundException e) {
            Logger.infoDefaultTag(CLASS_NAME, STRINGS[31]);
        } catch (NoSuchMethodException e) {
            Logger.errorDefaultTag(CLASS_NAME, STRINGS[35]);
        }
    }

    /**
     * Does nothing unless both methods were found and reflection is enabled. It calls the first
     * method with the test and variant names, then the second with one string for each test the
     * user has participated in; both are static calls with a null receiver.
     */
    public synchronized void invokeReflectionHooks(AbVariant variant) {
        if (trackMethod != null && setParticipationMethod != null && reflectionEnabled) {
            try {
                String interpolation = STRINGS[55];

                String testName = variant.getTestName();
                String variantName = variant.getVariantName();

                Map<String, String> args = new HashMap<>();
                args.put(STRINGS[53], variant.getTestName());
                args.put(STRINGS[56], variant.getVariantName());
                args.put(STRINGS[52], testName + "" + variantName);

                trackMethod.invoke(null, interpolation, args);

                Map<String, ApptimizeTestInfo> tests = getTestInfos();
                List<String> participations = new ArrayList<>();
                for (String key : tests.keySet()) {
                    ApptimizeTestInfo test = tests.get(key);
                    if (test.userHasParticipated()) {
                        participations.add(test.getTestName() + "" + test.getEnrolledVariantName());
                    }
                }
                setParticipationMethod.invoke(null, interpolation, participations.toArray(new String[participations.size()]));
            } catch (IllegalAccessException e) {
                Logger.errorDefaultTag(CLASS_NAME, STRINGS[51]);
            } catch (InvocationTargetException e) {
                Logger.errorDefaultTag(CLASS_NAME, STRINGS[54]);
            }
        }
    }

    /**
     * Combines variant data with participation time, participation count and participated flag
     * from the assignment and attribute stores; a missing count becomes 0 and a missing time or
     * start time becomes null.
     */
    private ApptimizeTestInfo buildTestInfo(AbVariant variant) {
        final Long id = variant.getExperimentId();
        Date startDate = null;
        if (variant.getStartTime() != null) {
            startDate = Guard.toDate(variant.getStartTime());
        }

        Date lastParticipationDate = null;
        final Map participations = assignments.getParticipationTimes();
        if (participations.containsKey(id)) {
            lastParticipationDate = Guard.toDate((Long) participations.get(id));
        }

        // Same key format as the first participation attribute written by
        // ensureEnrollmentRecorded, so the count read here is the phase stored there.
        final String countName = "" + id + "" + variant.getCycle();
        Integer eventCount = (Integer) attributes.getAttribute(EventType.PARTICIPATION, countName);
        if (eventCount == null) {
            eventCount = 0;
        }

        return new ApptimizeTestInfo(
                variant.getTestName(),
                variant.getTestId(),
                variant.getVariantId(),
                variant.getVariantName(),
                id,
                startDate,
                lastParticipationDate,
                assignments.hasParticipated(id.longValue()),
                variant.getCycle(),
                variant.getPhase(),
                eventCount,
                getCustomerUserId(),
                getAppKey()
        );
    }

    /**
     * Builds one entry per active experiment, keyed by test name, so two experiments with one test
     * name keep only the last. Empty results from early returns are not cached, so they are
     * recomputed on the next call.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        if (testInfoCache != null) {
            Logger.verbose(CLASS_NAME, STRINGS[21]);
            return testInfoCache;
        }

        final Map<String, ApptimizeTestInfo> tests = new HashMap<>();

        Assignment userState = experiments.getCurrentRecord();
        if (userState == null) {
            return Collections.unmodifiableMap(tests);
        }

        Session source = userState.getSession();
        if (!(source instanceof Command)) {
            return Collections.unmodifiableMap(tests);
        }

        Command session = (Command) source;
        for (Long id : getActiveExperimentIds()) {
            AbVariant variant = session.getVariant(id);
            // An active ID without a variant in the session is logged and left out instead of
            // failing the whole map.
            if (variant == null) {
                Logger.errorDefaultTag(CLASS_NAME, STRINGS[23] + id + STRINGS[20]);
                continue;
            }

            ApptimizeTestInfo info = buildTestInfo(variant);

            tests.put(variant.getTestName(), info);
        }

        Logger.verbose(CLASS_NAME, STRINGS[22]);
        testInfoCache = Collections.unmodifiableMap(tests);
        return testInfoCache;
    }

    /**
     * For each event record in the session, the first flag that is a current instant-update value
     * or wraps a current entry adds one entry keyed by the record's name. Instant-update fields
     * are set only for instant updates and winner fields only for winners.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates() {
        if (winnerInfoCache != null) {
            Logger.verbose(CLASS_NAME, STRINGS[37]);
            return winnerInfoCache;
        }

        final Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdates = new HashMap<>();

        final Assignment userState = experiments.getCurrentRecord();
        if (userState == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        final FeatureSet configState = experiments.getSnapshot();
        if (configState == null) {
            return Collections.unmodifiableMap(instantUpdates);
        }

        Session source = userState.getSession();
        if (!(source instanceof Command)) {
            return Collections.unmodifiableMap(instantUpdates);
        }
        Command session = (Command) source;

        Collection<BaseValue> records = configState.getInstantUpdateValues().values();
        List<VariantEntry> instant = configState.getEntries();
        for (InstantUpdateOrWinner instantUpdate : session.getEventRecords()) {
            List<Flags> properties = instantUpdate.getFlags();
            if (properties == null) {
                continue;
            }
            for (Flags property : properties) {
                if (((property instanceof BaseValue) &&
                        records.contains(property)) ||
                        ((property instanceof ObjectWrapper) &&
                                instant.contains(((ObjectWrapper) property).getEntry()))) {

                    String variableName = instantUpdate.getName();
                    InstantUpdateType instantUpdateType;
                    if (instantUpdate.isInstantUpdate()) {
                        instantUpdateType = InstantUpdateType.INSTANT_UPDATE;
                    } else {
                        instantUpdateType = InstantUpdateType.WINNER;
                    }
                    instantUpdates.put(variableName, new ApptimizeInstantUpdateOrWinnerInfo(
                            instantUpdateType,
                            instantUpdate.isInstantUpdate() ? instantUpdate.getInstantUpdateId() : null,
                            instantUpdate.isInstantUpdate() ? instantUpdate.getName() : null,
                            instantUpdate.isWinner() ? instantUpdate.getWinnerId() : null,
                            instantUpdate.isWinner() ? instantUpdate.getName() : null,
                            instantUpdate.getVariantId(),
                            instantUpdate.getVariantName(),
                            getCustomerUserId(),
                            getAppKey()
                    ));
                    break;
                }
            }
        }

        Logger.verbose(CLASS_NAME, STRINGS[36]);
        winnerInfoCache = Collections.unmodifiableMap(instantUpdates);
        return winnerInfoCache;
    }

    /**
     * Not cached: each call rebuilds an unmodifiable map from experiment ID to its test and
     * variant identifiers for every variant in a Command session.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentMetadata() {
        Map<Long, Map<String, Object>> enrollmentMetadata = new HashMap<>();

        Assignment userState = experiments.getCurrentRecord();
        if (userState == null) {
            return Collections.unmodifiableMap(enrollmentMetadata);
        }

        Session source = userState.getSession();
        if (!(source instanceof Command)) {
            return Collections.unmodifiableMap(enrollmentMetadata);
        }
        Command session = (Command) source;

        List<AbVariant> enrolledVariants = session.getVariants();
        for (AbVariant enrolledVariant : enrolledVariants) {
            Map<String, Object> variantMetadata = new HashMap<>();

            variantMetadata.put(STRINGS[45], enrolledVariant.getExperimentId());
            variantMetadata.put(STRINGS[46], enrolledVariant.getVariantName());
            variantMetadata.put(STRINGS[44], enrolledVariant.getTestId());
            variantMetadata.put(STRINGS[47], enrolledVariant.getTestName());

            enrollmentMetadata.put(enrolledVariant.getExperimentId(), Collections.unmodifiableMap(variantMetadata));
        }

        return Collections.unmodifiableMap(enrollmentMetadata);
    }

    /**
     * An unchanged ID does nothing. Otherwise, variants from the old configuration are unenrolled
     * first, then the ID is updated in the log and manager, user-scoped attributes are cleared,
     * and the new configuration is diffed against null.
     */
    public synchronized void setCustomerUserId(String customerUserId) {
        if (ExperimentConfigManagerHelper.areEqual(
                this.customerUserId,
                customerUserId
        )) {
            return;
        }
        unenrollAll(experiments.getSnapshot());

        this.customerUserId = customerUserId;
        eventLog.setCustomerUserId(customerUserId);
        experiments.setUserId(customerUserId);

        removeAttributes(Arrays.asList(
                EventType.USER_ATTRIBUTES,
                EventType.USER_PROPERTIES,
                EventType.USER_COUNTERS,
                EventType.USER_FLAGS,
                EventType.USER_HISTORY));

        notifyConfigChange(null, experiments.getSnapshot());
    }

    /**
     * Read without the lock; setCustomerUserId writes it under the lock.
     */
    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAppKey() {
        return appKey;
    }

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
        experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    /**
     * Reads the manager's active keys rather than the local activeExperimentIds set that
     * persistActiveIds writes.
     */
    final synchronized Set<Long> getActiveExperimentIds() {
        return experiments.getActiveKeys();
    }

    public synchronized KeyValueStore getOverrides() {
        return overrides;
    }

    public synchronized FeatureSet getConfigState() {
        return experiments.getSnapshot();
    }

    /**
     * These getters wrap manager data in unmodifiable views so callers cannot change stored state.
     */
    public synchronized Map<String, Object> getAttributesMap() {
        return Collections.unmodifiableMap(attributes.getDeviceAttributes());
    }

    public synchronized Map<String, Object> getRawAttributes() {
        return attributes.getAllAttributes();
    }

    public synchronized Map<String, Object> getAttributesByType(EntryPredicate predicate) {
        return attributes.getAttributesFor(predicate);
    }

    public synchronized Map<String, Object> getAttributesFor(EventType type) {
        return attributes.getAttributesOf(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getSegments() {
        return Collections.unmodifiableMap(sessionManager.getSegments());
    }

    public synchronized List<Map<String, Object>> getCachedAttributes() {
        List<Map<String, Object>> result = attributeStore.getAll();
        return Collections.unmodifiableList(result);
    }

    /**
     * Static helper that reads attributes of one type from any VariantManager without needing a
     * provider.
     */
    public static Map<String, Object> getAttributesFromStore(VariantManager attributes, EventType type) {
        return attributes.getAttributesOf(type);
    }

    /**
     * Static bridges let helper objects reach private members of a given provider.
     */
    static void notifyEnrolled(StateProvider provider, AbVariant variant) {
        provider.notifyEnrolled(variant);
    }

    static void notifyUnenrolled(StateProvider provider, AbVariant variant, Apptimize.UnenrollmentReason reason) {
        provider.notifyUnenrolled(variant, reason);
    }

    static void processSyncResult(StateProvider provider, StateChange syncToken) {
        provider.processSyncResult(syncToken);
    }

    /**
     * Reads the listener under the provider's own lock, matching how the setter writes it.
     */
    static Apptimize.OnTestEnrollmentChangedListener getEnrollmentListener(StateProvider provider) {
        synchronized (provider) {
            return provider.enrollmentListener;
        }
    }

    static void handleStateUpdated(StateProvider provider, boolean useDefaultTimeout, StateChange syncToken) {
        provider.applySyncResult(useDefaultTimeout, syncToken);
    }

    static void handleVariantChanged(StateProvider provider, FeatureSet from, FeatureSet to) {
        provider.notifyConfigChange(from, to);
    }

    /**
     * Table of 81 strings used for log text, keys and reflection names, filled once by the static
     * initializer below.
     */
    private static final String[] STRINGS;

    static {
        // Fills every slot in order, stopping after the last index. Each character is XORed with a
        // key picked by its position modulo 5, and the result is interned.
        String[] strings = new String[81];
        int index = 0;
        while (true) {
            String encoded = "";
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // XOR with a five-value repeating key
            while (position < length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 119;
                        break;
                    default:
                        key = 63;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            strings[index] = new String(chars).intern();
            if (index == strings.length - 1) {
                break;
            }
            index++;
        }
        STRINGS = strings;
    }

}
