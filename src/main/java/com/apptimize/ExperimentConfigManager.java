/*
 * Chooses which stored experiment configuration record is active and turns it into the current
 * feature snapshot. Records live in ConfigStore objects, a default store fed by applyUpdate and a
 * cache store that can take over. currentStore points at one of them, and activateConfig,
 * revertToDefault and handleFailure move it between the two. When a record holding a Command is
 * applied, applyResult evaluates its conditions and visitor pipelines against a StateSnapshot,
 * builds a FeatureSet and posts change notifications to the main thread. Snapshot, activation and
 * reversion events also go out through a ValueTracker, which is wired to call storeSnapshot,
 * scheduleSync and applyMap back on this object.
 */
package com.apptimize;

import android.os.StrictMode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Implements Stopwatch, but elapsed() here returns an Adler-32 checksum of the experiment id sets
 * rather than a time; that value goes with every messenger send.
 */
public class ExperimentConfigManager implements Stopwatch {
    static final String TAG = ExperimentConfigManager.class.getSimpleName();
    private final String appId;
    /**
     * Holds the ConfigStore given as the constructor's first argument; the JsonFileStore argument
     * named defaultStore goes to sourceProvider instead. isUsingCachedConfig compares currentStore
     * against this reference by identity.
     */
    private final ConfigStore defaultStore;
    /**
     * Wraps the cache JsonFileStore; activateConfig switches currentStore here, and handleFailure
     * falls back from it.
     */
    private final ConfigStore cacheStore;
    private final List<ExperimentListener> experimentListeners;
    /**
     * Latest evaluated FeatureSet; it is replaced by saveSnapshot, storeSnapshot and refreshState,
     * and each replacement posts the old and new values to the main thread.
     */
    private FeatureSet snapshot;
    private final FeatureFlagStore featureFlags;
    private SessionInfo session;
    private String userId;
    /**
     * Either defaultStore or cacheStore; reads and swaps happen under the instance lock.
     */
    ConfigStore currentStore;
    /**
     * Read by refreshState when the current record's session is not a Command, to rebuild the
     * snapshot from file.
     */
    private JsonFileStore sourceProvider;
    /**
     * Counts handleFailure calls while the cached config is active; activateConfig resets it to
     * zero.
     */
    private int retryCount = 0;
    private final SyncSession syncSession;
    /**
     * Sends keyed events with the elapsed() checksum; built in the constructor with this object's
     * receiver methods registered.
     */
    private ValueTracker messenger;
    private final String deviceId;
    private final StateProvider core;
    private final SdkContext sdkContext;

    /**
     * Filled by addListener; a CopyOnWriteArrayList lets the list be iterated while other threads
     * append.
     */
    List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * currentStore starts as the first argument and moves to the cache store if the cache already
     * holds a record, so a restart keeps using a previously activated config.
     */
    public ExperimentConfigManager(ConfigStore currentStore,
                                   JsonFileStore defaultStore,
                                   JsonFileStore cacheStore,
                                   List<ExperimentListener> experimentListeners,
                                   StateProvider core,
                                   SyncSession syncSession,
                                   FeatureFlagStore featureFlags,
                                   String appId,
                                   String userId,
                                   String deviceId,
                                   SdkContext sdkContext,
                                   SessionInfo session) {
        this.currentStore = currentStore;
        this.defaultStore = currentStore;
        this.sourceProvider = defaultStore;
        this.experimentListeners = experimentListeners;
        this.core = core;
        this.syncSession = syncSession;
        this.featureFlags = featureFlags;
        this.appId = appId;
        this.deviceId = deviceId;
        this.sdkContext = sdkContext;
        this.session = session;
        setUserId(userId);

        Logger.info(TAG, lookupStrings[16]);
        // The true flag marks this wrapper as the cache store; its record decides the starting
        // store below.
        this.cacheStore = new ConfigStore(cacheStore, sdkContext, true);
        // A non-null cached record means a config was activated earlier, so it becomes current and
        // is refreshed.
        if (this.cacheStore.get() != null) {
            this.currentStore = this.cacheStore;
            this.cacheStore.refresh();
        }

        try {
            // Registers three receivers: storeSnapshot, matched by its seven parameter types, the
            // private no-argument void method (scheduleSync), and the void method taking one Map
            // (applyMap).
            messenger = new ValueTrackerBuilder(this).register(lookupStrings[13], ReflectionUtil.declaredMethod(ExperimentConfigManager.class, Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).register(lookupStrings[17], voidMethod(true)).register(lookupStrings[14], voidMethod(false, Map.class)).build(sdkContext.getSettings());
        } catch (NoSuchMethodException ex) {
            // If a receiver lookup fails, the error is logged and messenger is left unset.
            Logger.errorWithThrowableDefaultTag(TAG, lookupStrings[15], ex);
        }

        setUserId(userId);
    }

    @Override
    public void start() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    /**
     * Outside the cached config, the update goes through applyConfigOrQueue and may be applied at
     * once. While the cache is active, it is only stored in defaultStore (with a false final flag)
     * so revertToDefault can pick it up later, and the action runs right away.
     */
    public synchronized void applyUpdate(Command command, String configIdentifier, String configSignature, StateChange change, Set<Long> offlineExperiments, boolean finalUpdate, StateSnapshot state, BaseTask action) {
        if (!isUsingCachedConfig()) {
            applyConfigOrQueue(command, configIdentifier, configSignature, false, change, offlineExperiments, finalUpdate, state, action);
            if (LoopControl.flag == 0) {
                return;
            }
        }

        Assignment assignment = new Assignment(this.deviceId, configIdentifier, configSignature, sdkContext.getPlatform().getAppVersion(),
                sdkContext.getPlatform().getAppBuild(), command, offlineExperiments, DeviceIds.current(), false);

        defaultStore.set(assignment);

        if (action != null) {
            action.run();
        }
    }

    /**
     * With a Command session, ApplyIfNewerTask re-applies the record through the dispatch task.
     * Any other session rebuilds the snapshot from sourceProvider. With no record, it just logs
     * and runs the action.
     */
    public synchronized void refreshState(StateChange change, Set<Long> offlineExperiments, boolean finalUpdate, StateSnapshot state, BaseTask action) {
        int mode = LoopControl.flag;
        Assignment assignment = currentStore.get();

        if (assignment != null) {
            Session config = assignment.getSession();
            refresh: {
                // The Command path defers to applyIfNewer, which drops this record if a newer one
                // has been stored since.
                if (config instanceof Command) {
                    dispatchWithObservers(config, new ApplyIfNewerTask(this, config, change, assignment, offlineExperiments, finalUpdate, state, action));

                    if (mode == 0) {
                        break refresh;
                    }
                }

                // Reading the source file touches disk, so StrictMode disk writes are permitted
                // for the read and the previous policy is restored in the finally block.
                StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
                try {
                    FeatureSet old = this.snapshot;
                    FeatureSet update = FeatureSetReader.read(sourceProvider.read(), sdkContext);
                    this.snapshot = update;
                    fireStateChange(old, update, ChangeReason.UPDATED);
                } finally {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                // The completion task is given only the action, so it runs after the non-Command
                // snapshot has been swapped.
                dispatchWithObservers(config, new CompletionForwardTask(this, action));
            }

            if (mode == 0) {
                return;
            }
        }

        Logger.debugDefaultTag(TAG, lookupStrings[0]);
        // action is run here without a null check, so callers must pass one when the store may be
        // empty.
        action.run();
    }

    /**
     * Compares versions against the record now stored, not the one captured when the task was
     * queued. For example, with stored version 5, a config at version 4 is dropped and one at 5 or
     * 6 is applied.
     */
    private synchronized void applyIfNewer(Session config, StateChange change, Assignment assignment, Set<Long> offlineExperiments, boolean finalUpdate, StateSnapshot state) {
        Assignment current = getCurrentRecord();

        if (current != null && current.getSession().getVersion() > config.getVersion()) {
            return;
        }

        // The cast holds because refreshState only queues this for sessions that are a Command.
        applyResult((Command) config, change, assignment, offlineExperiments, finalUpdate, state);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private static BaseTask newObserverTask(final Session config, final ObserverList<ExperimentListener> observers, final BaseTask action) {
        return new ObserverTask(observers, action, config);
    }

    static BaseTask newDispatchTask(final Session config, final ObserverList<ExperimentListener> observers, final BaseTask action) {
        return new DispatchTask(observers, action, config);
    }

    /**
     * Wraps the action in an ObserverTask over the listener list and calls run() directly on the
     * calling thread.
     */
    private void runWithObservers(Session config, BaseTask action) {
        newObserverTask(config, ObserverList.copyOf(experimentListeners), action).run();
    }

    /**
     * Same as runWithObservers but with a DispatchTask; refreshState uses this path and
     * applyConfigOrQueue uses the observer path.
     */
    private void dispatchWithObservers(Session config, BaseTask action) {
        newDispatchTask(config, ObserverList.copyOf(experimentListeners), action).run();
    }

    /**
     * Only acts when the SDK is enabled and the cached config is current. Trace: the first failure
     * refreshes the cache store, the second reverts to the default store, and later failures do
     * nothing until activateConfig resets the count.
     */
    void handleFailure() {
        if (!sdkContext.getSettings().isEnabled()) {
            return;
        }

        if (!isUsingCachedConfig()) {
            return;
        }

        retryCount++;

        if (retryCount == 2) {
            revertToDefault();
            if (LoopControl.flag == 0) {
                return;
            }
        }

        if (retryCount == 1) {
            currentStore.refresh();
            return;
        }
    }

    /**
     * The store switch happens under the lock; event tracking and the messenger send happen after
     * it is released, so listeners and receivers never run while this object is locked.
     */
    public void activateConfig(final Command newConfig) {
        synchronized (this) {
            retryCount = 0;

            Logger.info(TAG, lookupStrings[3]);

            // Moves to the cache store, then refresh and commit it, in that order.
            currentStore = cacheStore;
            currentStore.refresh();
            currentStore.commit();
        }

        // Tracked with an empty config identifier and null signature, unlike revertToDefault,
        // which passes the stored record's values.
        core.trackEventAsync(newConfig, "", null, true);

        try {
            // The command is sent as a plain map; a JSON failure is logged and reported, but the
            // switch above stays in effect.
            messenger.send(lookupStrings[5], elapsed(), JsonMaps.toMap(newConfig.toJson()));
        } catch (JSONException e) {
            Logger.warningWithThrowableDefaultTag(TAG, lookupStrings[4], e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }
    }

    /**
     * The store being left is refreshed before the switch. The session read from the default store
     * is tracked only if it is a Command, and the send carries a single null argument.
     */
    public void revertToDefault() {
        Session lastSubmitted = null;
        Assignment assignment;

        synchronized (this) {
            currentStore.refresh();
            currentStore = defaultStore;
            assignment = currentStore.get();
            if (assignment != null) {
                lastSubmitted = assignment.getSession();
            }
        }

        if (lastSubmitted instanceof Command) {
            core.trackEventAsync((Command) lastSubmitted, assignment.getConfigIdentifier(), assignment.getConfigSignature(), true);
        }

        messenger.send(lookupStrings[12], elapsed(), new Object[]{null});
    }

    /**
     * Registered messenger receiver: a null map reverts to the default store, and otherwise the
     * map is parsed into a Command and activated.
     */
    public void applyMap(Map<Object, Object> state) {
        if (state == null) {
            revertToDefault();

            if (LoopControl.flag == 0) {
                return;
            }
        }

        Command config = null;
        try {
            // A parse failure is logged and reported; config stays null and nothing is activated.
            config = Command.fromJson(JsonMaps.toJson(state), sdkContext);
        } catch (JSONException e) {
            Logger.warningWithThrowableDefaultTag(TAG, lookupStrings[8], e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }

        if (config != null) {
            activateConfig(config);
        }
    }

    /**
     * Builds an Assignment marked final, then either applies it through ApplyConfigTask or, when
     * shouldReplace says the stored record is equivalent, just stores it and runs the action.
     * skipChecks forces the apply path.
     */
    synchronized void applyConfigOrQueue(final Command command,
                                         final String configIdentifier,
                                         final String configSignature,
                                         boolean skipChecks,
                                         final StateChange change,
                                         final Set<Long> offlineExperiments,
                                         final boolean finalUpdate,
                                         final StateSnapshot state,
                                         final BaseTask action) {
        Assignment record = currentStore.get();
        final Assignment assignment = new Assignment(deviceId, configIdentifier, configSignature, sdkContext.getPlatform().getAppVersion(),
                sdkContext.getPlatform().getAppBuild(), command, offlineExperiments, DeviceIds.current(), true);

        if (skipChecks || shouldReplace(record, assignment)) {
            int version = command.getVersion();
            runWithObservers(command, new ApplyConfigTask(this, version, assignment, command, change, offlineExperiments, finalUpdate, state, action));
        } else {
            // An equivalent record is still written so the stored copy carries the latest
            // identifier, signature and device data.
            currentStore.set(assignment);

            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Turns each BaseValue into a raw JSON map so the snapshot can be sent through the messenger.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, BaseValue> variables) {
        int mode = LoopControl.flag;
        Map<String, Map<Object, Object>> rawVariables = new HashMap<>();
        for (Map.Entry<String, BaseValue> entry : variables.entrySet()) {
            rawVariables.put(entry.getKey(), JsonMaps.toMap(entry.getValue().toJson()));

            if (mode != 0) {
                break;
            }
        }

        return rawVariables;
    }

    /**
     * Reverses toRawMap. Flags.parse may return something that is not a BaseValue, and that cast
     * failure is rethrown as JSONException so storeSnapshot's handler covers it.
     */
    private Map<String, BaseValue> fromRawMap(Map<String, Map<Object, Object>> rawVariables) throws JSONException {
        int mode = LoopControl.flag;
        Map<String, BaseValue> variables = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : rawVariables.entrySet()) {
            try {
                variables.put(entry.getKey(), (BaseValue) Flags.parse(JsonMaps.toJson(entry.getValue()), sdkContext));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }

            if (mode != 0) {
                break;
            }
        }

        return variables;
    }

    /**
     * Messenger receiver taking the same argument shape that saveSnapshot sends. It rebuilds a
     * FeatureSet from raw maps and fires a RESTORED change, and it does not send anything itself.
     * A JSON or config parse failure is logged and reported, and the previous snapshot is kept.
     */
    private synchronized void storeSnapshot(Map<Object, Object> session, Map<String, Map<Object, Object>> variables, Map<String, Map<Object, Object>> codeBlocks, Map<String, Long> chosenVariations, Set<Long> activeExperiments, Set<String> applicableExperiments, List<Object> metadata) {
        try {
            FeatureSet old = this.snapshot;
            FeatureSet snapshot = new FeatureSet(Assignment.fromJson(JsonMaps.toJson(session), sdkContext),
                    fromRawMap(variables), fromRawMap(codeBlocks), chosenVariations, activeExperiments,
                    applicableExperiments, Variant.fromJsonArray(JsonMaps.toJsonArray(metadata)));
            this.snapshot = snapshot;
            fireStateChange(old, snapshot, ChangeReason.RESTORED);
        } catch (JSONException e) {
            Logger.warningWithThrowableDefaultTag(TAG, lookupStrings[1], e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        } catch (ConfigException e) {
            Logger.warningWithThrowableDefaultTag(TAG, lookupStrings[2], e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }
    }

    /**
     * Replaces the snapshot, posts an UPDATED change, then sends the whole snapshot in raw form. A
     * JSON failure on the send is reported but does not undo the new snapshot.
     */
    private synchronized void saveSnapshot(Assignment assignment,
                                           Map<String, BaseValue> variables,
                                           Map<String, BaseValue> codeBlocks,
                                           Map<String, Long> chosenVariations,
                                           Set<Long> activeExperiments,
                                           Set<String> applicableExperiments,
                                           List<Variant> chosenVariants) {
        FeatureSet old = this.snapshot;
        this.snapshot = new FeatureSet(assignment, variables, codeBlocks, chosenVariations, activeExperiments,
                applicableExperiments, chosenVariants);
        fireStateChange(old, this.snapshot, ChangeReason.UPDATED);

        try {
            messenger.send(lookupStrings[11], elapsed(), JsonMaps.toMap(assignment.toJson()),
                    toRawMap(variables), toRawMap(codeBlocks), chosenVariations, activeExperiments,
                    applicableExperiments, JsonMaps.toList(Variant.toJsonArray(chosenVariants)));
        } catch (JSONException e) {
            Logger.warningWithThrowableDefaultTag(TAG, lookupStrings[10], e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }
    }

    /**
     * Evaluation core. Feature flags are refreshed first so the enriched state includes them, then
     * the visitor pipelines fill the applied maps. Variant groups are added next, unapplied change
     * sources are appended, and the result is saved and published.
     */
    private synchronized void applyResult(Command command,
                                          StateChange change,
                                          Assignment assignment,
                                          Set<Long> offlineExperiments,
                                          boolean finalUpdate,
                                          StateSnapshot state) {
        int mode = LoopControl.flag;
        List<Object> appliedChanges = new ArrayList<>(change.getChanges());
        Map<Long, AppliedExperiment> changeSources = change.getChangeSources();

        featureFlags.update(command.getFeatureFlags(), state);
        // The state used by every condition below carries the updated flags, the session groups
        // and this command's version.
        state = state.withFlags(featureFlags.getFlags()).withGroups(session.getGroups()).withVersion(command.getVersion());

        Map<String, BaseValue> appliedVariables = new HashMap<>();
        Map<String, BaseValue> appliedCodeBlocks = new HashMap<>();
        Map<String, Long> appliedChosenVariations = new HashMap<>();
        Map<Long, AppliedExperiment> appliedActiveExperiments = new HashMap<>();
        Set<Long> enrolledExperiments = new HashSet<>();
        List<Variant> chosenVariants = new ArrayList<>();
        ParametersBuilder expPropsBuilder = ParametersBuilder.create();

        // The command's top-level conditions gate rollout-only variant groups; a null condition
        // list counts as matched.
        boolean inRollout = allMatch(command.getConditions(), state);

        // Code blocks and simple variables are evaluated only when there are no offline
        // experiments or this is the final update.
        if (offlineExperiments.isEmpty() || finalUpdate) {
            buildSimplePipeline(command, appliedCodeBlocks, appliedChosenVariations, chosenVariants, state, sdkContext);
        }

        // Keys applicable after the offline-id and variant filters; saved with the snapshot and
        // logged.
        Set<String> applicableExperiments = collectKeys(command, offlineExperiments, state);

        buildPipeline(command, changeSources, appliedActiveExperiments, appliedVariables,
                enrolledExperiments, appliedChosenVariations, chosenVariants, expPropsBuilder,
                offlineExperiments, state, appId, userId, sdkContext);

        // An override match adds the group's variant even outside the rollout. Otherwise the group
        // needs all its conditions and inRollout, so a group whose conditions pass while inRollout
        // is false adds nothing.
        for (VariantGroup group : command.getVariantGroups()) {
            if (anyMatch(group.getOverrideConditions(), state)) {
                chosenVariants.add(group.getVariant());
            } else if (allMatch(group.getConditions(), state)) {
                if (inRollout) {
                    chosenVariants.add(group.getVariant());
                }
            }

            if (mode != 0) {
                break;
            }
        }

        // Change sources that the pipeline did not turn into active experiments are carried as
        // plain changes in the published StateChange.
        for (Map.Entry<Long, AppliedExperiment> entry : changeSources.entrySet()) {
            Long key = entry.getKey();
            if (!appliedActiveExperiments.containsKey(key)) {
                appliedChanges.add(entry.getValue());
            }

            if (mode != 0) {
                break;
            }
        }

        // Experiment parameters collected by ParameterHandler during buildPipeline are pushed to
        // the sync session before the snapshot is saved.
        syncSession.update(expPropsBuilder.build());

        saveSnapshot(assignment, appliedVariables, appliedCodeBlocks, appliedChosenVariations, enrolledExperiments, applicableExperiments, chosenVariants);
        // Publishing uses the applied active experiments, not the enrolled set saved in the
        // snapshot.
        publishState(new StateChange(appliedActiveExperiments, appliedChanges, -1L));

        Logger.verboseDefaultTag(TAG, lookupStrings[7] + applicableExperiments);
        Logger.infoDefaultTag(TAG, lookupStrings[6]);
    }

    /**
     * True on the first condition that evaluates to TRUE; a null result counts as not matched, and
     * an empty list gives false.
     */
    private static boolean anyMatch(List<Action> conditions, StateSnapshot state) {
        int mode = LoopControl.flag;
        for (Action condition : conditions) {
            Boolean result = condition.evaluate(state);
            try {
                if (result != null && result) {
                    return true;
                }
            } catch (ClassCastException e) {
                throw e;
            }

            if (mode != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * A null list or an empty list gives true; the first condition that evaluates to null or FALSE
     * makes the whole check fail.
     */
    private static boolean allMatch(List<Action> conditions, StateSnapshot state) {
        int mode = LoopControl.flag;
        try {
            if (conditions == null) {
                return true;
            }
        } catch (ClassCastException e) {
            throw e;
        }

        for (Action condition : conditions) {
            Boolean result = condition.evaluate(state);
            try {
                if (result == null || !result) {
                    return false;
                }
            } catch (ClassCastException e) {
                throw e;
            }

            if (mode != 0) {
                break;
            }
        }

        return true;
    }

    /**
     * A command visitor with offline-id and variant filters collects keys into the KeyCollector;
     * both filters are also linked to the collector before the visit.
     */
    private static Set<String> collectKeys(Command command, Set<Long> offlineExperiments, StateSnapshot state) {
        KeyCollector visitor = new KeyCollector();

        ExperimentIdFilter experimentFilter = new ExperimentIdFilter(offlineExperiments);
        KeyCollector.setExperimentFilter(visitor, experimentFilter);
        VariantFilter variantFilter = new VariantFilter(state);
        KeyCollector.setVariantFilter(visitor, variantFilter);
        CollectorVisitor experimentVisitor = new CollectorVisitor(visitor);
        experimentVisitor.addFilter(experimentFilter);
        experimentVisitor.addFilter(variantFilter);
        command.accept(experimentVisitor);

        return KeyCollector.getKeys(visitor);
    }

    /**
     * Wires the enrollment pipeline. The filter objects are shared between the emitter and the
     * handlers through the setter calls, so all of them see the same filter state during one
     * visit.
     */
    private static void buildPipeline(Command command, Map<Long, AppliedExperiment> changeSources, Map<Long, AppliedExperiment> appliedActiveExperiments, Map<String, BaseValue> appliedVariables, Set<Long> enrolledExperiments, Map<String, Long> appliedChosenVariations, List<Variant> chosenVariants, ParametersBuilder expPropsBuilder, Set<Long> offlineExperiments, StateSnapshot state, String appId, String userId, SdkContext sdkContext) {
        ExperimentApplier applier = new ExperimentApplier(changeSources, appliedActiveExperiments, enrolledExperiments, appliedVariables, appliedChosenVariations, chosenVariants, sdkContext);
        EnrollmentHandler enrollmentHandler = new EnrollmentHandler(null);
        ParameterHandler parameterHandler = new ParameterHandler(expPropsBuilder);
        // Results reach the enrollment handler and a nested composite of the applier and the
        // parameter handler.
        CompositeHandler tailPipe = new CompositeHandler(enrollmentHandler, new CompositeHandler(applier, parameterHandler));
        VariantFilter variantFilter = new VariantFilter(state);
        SessionRangeFilter rangeFilter = new SessionRangeFilter();
        ActiveExperimentFilter activeExperimentFilter = new ActiveExperimentFilter();
        ExperimentIdFilter experimentFilter = new ExperimentIdFilter(offlineExperiments);
        ExperimentRecorder recorder = new ExperimentRecorder();
        // Filters are added in this order: variant, experiment id, session range, active
        // experiment, recorder.
        SessionBucketVisitor emitter = new SessionBucketVisitor(appId, userId, tailPipe);
        emitter.addFilter(variantFilter);
        emitter.addFilter(experimentFilter);
        emitter.addFilter(rangeFilter);
        emitter.addFilter(activeExperimentFilter);
        emitter.addFilter(recorder);
        ActiveExperimentFilter.setRangeFilter(activeExperimentFilter, rangeFilter);
        ActiveExperimentFilter.setVariantFilter(activeExperimentFilter, variantFilter);
        ActiveExperimentFilter.setExperimentFilter(activeExperimentFilter, experimentFilter);
        // The range filter is linked back to the emitter itself.
        SessionRangeFilter.setSession(rangeFilter, emitter);
        EnrollmentHandler.setVariantFilter(enrollmentHandler, variantFilter);
        EnrollmentHandler.setExperimentFilter(enrollmentHandler, experimentFilter);
        EnrollmentHandler.setActiveFilter(enrollmentHandler, activeExperimentFilter);
        ParameterHandler.setActiveFilter(parameterHandler, activeExperimentFilter);
        ExperimentApplier.setRecorder(applier, recorder);
        ExperimentApplier.setActiveFilter(applier, activeExperimentFilter);

        // Every wiring step above must come before this visit, which fills the caller's maps, sets
        // and builder.
        command.accept(emitter);
    }

    /**
     * Fills code blocks, chosen variations and variants through a VariableApplier behind the
     * variant and copy filters.
     */
    private static void buildSimplePipeline(Command command, Map<String, BaseValue> appliedVariables, Map<String, Long> appliedChosenVariations, List<Variant> chosenVariants, StateSnapshot state, SdkContext sdkContext) {
        VariableApplier applier = new VariableApplier(appliedVariables, appliedChosenVariations, chosenVariants, sdkContext);
        ObjectCopyFilter copyFilter = new ObjectCopyFilter();
        VariableApplier.setCopyFilter(applier, copyFilter);
        VariantFilter variantFilter = new VariantFilter(state);
        VariableApplier.setVariantFilter(applier, variantFilter);

        command.accept(new ApplierVisitor(applier).addFilter(variantFilter).addFilter(copyFilter));
    }

    /**
     * Any single difference triggers a replace: no stored record, a higher candidate version, a
     * stored session that is not a Command, another config identifier, or other offline
     * experiments. Example: stored v3 with id A and candidate v3 with id A and equal offline sets
     * gives false, while a candidate v2 with id B gives true.
     */
    private static boolean shouldReplace(Assignment current, Assignment candidate) {
        if (current == null) {
            return true;
        }

        if (candidate.getSession().getVersion() > current.getSession().getVersion()) {
            return true;
        }

        if (!(current.getSession() instanceof Command)) {
            return true;
        }

        if (!candidate.getConfigIdentifier().equals(current.getConfigIdentifier())) {
            return true;
        }

        if (!candidate.getOfflineExperiments().equals(current.getOfflineExperiments())) {
            return true;
        }

        return false;
    }

    public synchronized void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    /**
     * The state change goes to listeners on the main thread, and the messenger send carries only
     * the checksum.
     */
    private synchronized void publishState(final StateChange change) {
        sdkContext.getPlatform().execute(ThreadType.MAIN, new PublishStateTask(this, change));
        messenger.send(lookupStrings[9], elapsed());
    }

    /**
     * Registered as the private no-argument receiver, so a messenger event posts a SyncTask to the
     * main thread.
     */
    private synchronized void scheduleSync() {
        sdkContext.getPlatform().execute(ThreadType.MAIN, new SyncTask(this));
    }

    /**
     * Listeners get the old and new snapshot on the main thread, after the caller has released its
     * lock.
     */
    private synchronized void fireStateChange(final FeatureSet old, final FeatureSet snapshot, final ChangeReason reason) {
        sdkContext.getPlatform().execute(ThreadType.MAIN, new FeatureSetChangedTask(this, old, snapshot, reason));
    }

    /**
     * Identity comparison: true whenever currentStore is the cache store.
     */
    final synchronized boolean isUsingCachedConfig() {
        return currentStore != defaultStore;
    }

    public synchronized Assignment getCurrentRecord() {
        return currentStore.get();
    }

    /**
     * Returns an empty set before the first snapshot, never null.
     */
    public synchronized Set<Long> getActiveKeys() {
        if (snapshot != null) {
            return snapshot.getActiveExperiments();
        }

        return Collections.emptySet();
    }

    public synchronized FeatureSet getSnapshot() {
        return snapshot;
    }

    /**
     * Adler-32 over the checksums of the active and enrolled id sets, in that order. With no
     * snapshot, both are empty sets, so the value depends only on snapshot contents.
     */
    @Override
    public synchronized long elapsed() {
        Adler32 checksum = new Adler32();
        Set<Long> activeExperiments = new HashSet<>();
        Set<Long> enrolledExperiments = new HashSet<>();

        if (snapshot != null) {
            activeExperiments = snapshot.getActiveExperiments();
            enrolledExperiments = snapshot.getEnrolledExperiments();
        }

        CodecUtils.updateChecksum(checksum, CodecUtils.adler32Of(activeExperiments));
        CodecUtils.updateChecksum(checksum, CodecUtils.adler32Of(enrolledExperiments));

        return checksum.getValue();
    }

    // The replicated receivers: the void method with these parameter types (the private one, when asked).
    private static Method voidMethod(boolean onlyPrivate, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Scans the declared methods for a void return and exactly these parameter types; the
        // first match in getDeclaredMethods order is returned.
        for (Method method : ExperimentConfigManager.class.getDeclaredMethods()) {
            if (method.getReturnType() == void.class && Arrays.equals(method.getParameterTypes(), parameterTypes)
                    && (!onlyPrivate || Modifier.isPrivate(method.getModifiers()))) {
                return method;
            }
        }
        // The lookup failure carries the class name and reaches the constructor's catch block.
        throw new NoSuchMethodException(TAG);
    }

    /**
     * Static package-private forwarder to the private applyIfNewer, callable from other classes in
     * the package.
     */
    static void applyIfNewer(ExperimentConfigManager manager, Session _cmd, StateChange change, Assignment snapshot, Set offlineExperiments, boolean finalUpdate, StateSnapshot state) {
        manager.applyIfNewer(_cmd, change, snapshot, offlineExperiments, finalUpdate, state);
    }

    /**
     * Package-visible entry to the private newObserverTask.
     */
    static BaseTask observerTask(Session _cmd, ObserverList observers, BaseTask action) {
        return newObserverTask(_cmd, observers, action);
    }

    /**
     * Package-visible entry to the private applyResult; like applyIfNewer, it runs under the
     * manager's lock.
     */
    static void applyResult(ExperimentConfigManager manager, Command command, StateChange change, Assignment snapshot, Set offlineExperiments, boolean finalUpdate, StateSnapshot state) {
        manager.applyResult(command, change, snapshot, offlineExperiments, finalUpdate, state);
    }

    /**
     * Indexed table used for log messages and messenger keys throughout the class; filled once in
     * the static block below.
     */
    private static final String[] lookupStrings;

    // Decodes the string table used for log messages and message keys.
    static {
        // Eighteen slots, indices 0 through 17, each filled by one pass of the decode loop.
        String[] decoded = new String[18];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each pass decodes the string in encoded and stores it at target[index]; the switch at
        // the end picks the next index.
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int pending;
            // pending makes the inner loop alternate between an XOR step and an end-of-buffer
            // check, so each character is XORed exactly once.
            if (length <= 1) {
                pending = 0;
            } else {
                pending = 1;
            }
            while (true) {
                if (pending == 0 && position < limit) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The XOR key cycles through five fixed values according to the character
                        // position modulo 5.
                        switch (position % 5) {
                            case 0:
                                key = 102;
                                break;
                            case 1:
                                key = 87;
                                break;
                            case 2:
                                key = 79;
                                break;
                            case 3:
                                key = 125;
                                break;
                            default:
                                key = 56;
                                break;
                        }
                        // Decoding is done in place on the char array copied from encoded.
                        work[at] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    pending = 1;
                    continue;
                }
                // Once every character is processed, the buffer becomes an interned string.
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    // current is the previous pass's next. Trace: the first pass has -1, takes the
                    // default branch and stores at 0. Case k stores at index k+1 and sets next to
                    // k+1. Case 16 stores at 17 and ends the loop.
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            break decode;
                        // Reached only on the first pass, because next starts at -1.
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                pending = 0;
            }
        }
        lookupStrings = decoded;
    }
}
