package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The app-facing facade of the SDK: the listener types the app registers and the state
 * the SDK's parts share before and after start-up.
 */
public class Apptimize {

    /** Tag of the facade's own log lines. */
    static final String tag = Apptimize.class.getSimpleName();

    /** Opaque guard: 0 on the normal path. */
    static int flag = 0;

    /** Values the SDK stores for the app, by key. */
    static final Map<String, Object> storedValues = new HashMap<String, Object>();

    /** Holds value changes until they are applied to {@link #storedValues}; null when nothing defers them. */
    static ValueQueue valueQueue = null;

    /** Binds the activities' views to the visual changes of the applied config; set by setup. */
    static ActivityTracker activityTracker = null;

    /** When set, is offered each log line first; a true result means it handled the line. */
    static LogInterceptor logInterceptor = null;

    /** The start-up options setup was given; the readers of the app's calls take them. */
    static ApptimizeOptions options = null;

    /** Called on the main thread when an experiment the app uses has run. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Called on the main thread when a test the app uses has run. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    /** Called on the main thread when the user enters or leaves a test. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Called on the main thread each time the SDK has processed a config. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Why the user left a test. */
    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED
    }

    /** Offered each log line before it is written; returns true when it handled the line. */
    interface LogInterceptor {
        boolean intercept(ApptimizeOptions.LogLevel level, String tag, String message);
    }

    /** Value changes waiting to be applied to {@link #storedValues}. */
    static final class ValueQueue {
        private final List<Object[]> pending = new ArrayList<Object[]>();

        synchronized void enqueue(EventType type, String key, Object value) {
            pending.add(new Object[] {type, key, value});
        }

        /** Applies the waiting changes in the order they came. */
        synchronized void flush() {
            for (Object[] change : pending) {
                if (change[0] == EventType.SET_VALUE) {
                    storedValues.put((String) change[1], change[2]);
                }
            }
            pending.clear();
        }
    }

    /**
     * Starts the SDK: builds its parts, loads what it stored, starts its background work and
     * hands the app the manager its calls go to.
     * @param context The app's context.
     * @param appKey The app's key.
     * @param options The start-up options, or null for the defaults.
     * @param properties The start-up properties (validated and trimmed here).
     * @exception ConfigException2 when a property is not accepted or has no value.
     */
    public static synchronized ApptimizeManager setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        ApptimizeManager.validateProperties(properties);
        if (options == null) {
            options = new ApptimizeOptions();
        }
        Apptimize.options = options;
        Logger.setLevel(options.getLogLevel());
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SdkContext sdkContext = new SdkInitializer().compute();
        sdkContext.setContext(app);
        if (ApptimizeManager.isLoggingEnabled(properties) || options.getLogLevel() == ApptimizeOptions.LogLevel.VERBOSE) {
            Config.loggingEnabled = true;
            EventLogger.init(sdkContext, app, null, null);
            EventLogger.enable();
        }
        File dir = StorageUtils.getFilesDir(app);
        JsonFileStore primaryCache = new JsonFileStore(new File(dir, appKey + ".0"));
        JsonFileStore secondaryCache = new JsonFileStore(new File(dir, appKey + ".1"));
        ApptimizeManager.initializeComponents(primaryCache, secondaryCache, app, sdkContext);

        MessengerServiceBridge bridge = new MessengerServiceBridge(sdkContext.getConfigSnapshot(), app, new Tracker(sdkContext.getEventTracker()));
        sdkContext.setBridge(bridge);
        ValueTracker.setBridge(bridge);
        bridge.bind();

        String url = ApptimizeManager.getUrlOverride(properties);
        SyncSession syncSession = new SyncSession(sdkContext, appKey);
        EnvManager uploader = new EnvManager(url, syncSession, sdkContext);
        valueQueue = new ValueQueue();
        StateProvider dataStore = new StateProvider(
                new ConfigStore(new JsonFileStore(new File(dir, appKey + ".2")), sdkContext, false),
                new EventLog(new JsonFileStore(new File(dir, appKey + ".3")), sdkContext, ExecutorHolder.SCHEDULER_EXECUTOR, EventLogger::logEvent),
                new AttributeStore(new JsonFileStore(new File(dir, appKey + ".4"))),
                new SyncManager(new JsonFileStore(new File(dir, appKey + ".5")), sdkContext),
                new VariantManager(new JsonFileStore(new File(dir, appKey + ".6")), sdkContext),
                new FeatureFlagStore(),
                sdkContext,
                new AssignmentStore(new JsonFileStore(new File(dir, appKey + ".7"))),
                null, null, null, null,
                new StoredValues(),
                app.getPackageName(),
                appKey,
                Guard.getStoredId(app),
                new HashMap<String, Object>(),
                deviceAttributes(app, sdkContext),
                primaryCache,
                secondaryCache,
                null,
                uploader,
                app,
                sdkContext,
                syncSession,
                true,
                true,
                false,
                true);
        sdkContext.getEventTracker().setSink(new SdkEvents(dataStore.eventLog));
        StateCache.getInstance().flushEvents(sdkContext);
        dataStore.runDeferredTasks();
        ConfigFetcher fetcher = new ConfigFetcher(sdkContext, dataStore, syncSession, new ApiClient(CONNECT_TIMEOUT_MS),
                url == null ? Collections.<String>emptyList() : Collections.singletonList(url),
                ExecutorHolder.SCHEDULER_EXECUTOR);
        MessageDispatcher dispatcher = new MessageDispatcher(appKey, appKey, url, url, new ConnectionInfo(new HashMap<String, String>(), CONNECT_TIMEOUT_MS),
                dataStore, fetcher, sdkContext, !ApptimizeManager.isTestingEnabled(properties));
        ApptimizeManager manager = new ApptimizeManager(dataStore, dispatcher, sdkContext, app, appKey, primaryCache, secondaryCache, options, properties, false);
        ActionDispatcher uiDispatcher = new ActionDispatcher();
        ActivityTracker.ConfigChanges visualChanges = new ActivityTracker.ConfigChanges(dataStore);
        activityTracker = new ActivityTracker(visualChanges, visualChanges, ComponentScope.create(), uiDispatcher,
                new ViewNodeFactory(uiDispatcher, new StoreCallback(dispatcher, null)), false);
        LifecycleCallbacks lifecycle = new LifecycleCallbacks(uiDispatcher);
        lifecycle.addCallback(new ActivityLifecycleForwarder(activityTracker));
        dispatcher.register(lifecycle);
        dataStore.setRequestHandler(lifecycle);
        PreviewSession componentTree = new PreviewSession(activityTracker, dataStore, sdkContext, dispatcher);
        dispatcher.setListener(new ServiceCallbacks(componentTree));
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(lifecycle);
        }
        // the log, on since the start, gets the state it flushes
        EventLogger.init(sdkContext, app, dataStore, componentTree);
        DebugConfig.initialize(app, sdkContext, false, appKey, null);
        Guard.runOnMainThread(new HookInstallTask(new AnalyticsHooks(manager)));
        fetcher.start();
        return manager;
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static Map<String, Object> deviceAttributes(Context app, SdkContext sdkContext) {
        try {
            return JsonMaps.toMap(Guard.buildDeviceInfo(app, Guard.isTrustedBuild(app, sdkContext)));
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, tag, e);
            return new HashMap<String, Object>();
        }
    }

    /** The key-value store the targeting rules read: the values the SDK stores for the app. */
    static final class StoredValues implements KeyValueStore {
        @Override
        public Object getValue(String key) {
            synchronized (storedValues) {
                return storedValues.get(key);
            }
        }

        @Override
        public boolean contains(String key) {
            synchronized (storedValues) {
                return storedValues.containsKey(key);
            }
        }

        @Override
        public boolean isEnabled(String key) {
            return Boolean.TRUE.equals(getValue(key));
        }

        @Override
        public Map<String, Object> asMap() {
            synchronized (storedValues) {
                return new HashMap<String, Object>(storedValues);
            }
        }
    }

    /** Records the SDK's own events (errors, mismatches) in the event log, which uploads them. */
    static final class SdkEvents implements EventSink {
        private final EventLog eventLog;

        SdkEvents(EventLog eventLog) {
            this.eventLog = eventLog;
        }

        @Override
        public void recordEvent(String eventName, EventData eventData, Map<String, Object> sdkProperties) {
            eventLog.recordEvent(eventName, eventData, sdkProperties);
        }

        @Override
        public void onSessionTime(long sessionTimeMs) {
            // the reporter sends events only
        }

        @Override
        public void onEnrolled(long experimentId) {
            // the reporter sends events only
        }
    }

    /** @return whether the config turns the feature flag on; false for one it lacks */
    public static boolean isFeatureFlagOn(String name) {
        return new BooleanVariableReader(name, options).compute();
    }

    /** @return the string variable's value, or the default */
    public static String getStringVariableValue(String name, String defaultValue) {
        return new StringVariableReader(defaultValue, name, options).compute();
    }

    /** @return the integer variable's value, or the default */
    public static int getIntegerVariableValue(String name, int defaultValue) {
        return new IntegerVariableReader(defaultValue, name, options).compute();
    }

    /** @return the double variable's value, or the default */
    public static double getDoubleVariableValue(String name, double defaultValue) {
        return new DoubleVariableReader(defaultValue, name, options).compute();
    }

    /** @return the declared variable's value, or its default */
    public static Object getVariableValue(ApptimizeVar<?> variable) {
        return new ObjectVariableReader(variable.getDefaultValue(), variable, options).compute();
    }

    /** Runs the code-block test's variant. @return what the variant threw, or null */
    public static RuntimeException runTest(String testName, ApptimizeTest test) {
        return new TestErrorReader(test, testName, options).compute();
    }

    /** @return the tests the user is in, by name */
    public static Map<String, ApptimizeTestInfo> getTests() {
        return new TestInfosSupplier(options).compute();
    }

    /** @return the instant updates and winners the user gets, by name */
    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfo() {
        return new InstantUpdateMapReader(options).compute();
    }

    /** @return the enrollment data of each experiment, by experiment id */
    public static Map<Long, Map<String, Object>> getEventsByTime() {
        return new NestedMapReader(options).compute();
    }

    /** @return the attribute of the default scope */
    public static Object getDefaultAttribute(String key) {
        return new AttributeReader(key).compute();
    }

    /** @return the install id of this SDK installation */
    public static String getInstallId() {
        return new DeferredString().compute();
    }

    /** @return the id of the app's user */
    public static String getUserId() {
        return new StringResultReader().compute();
    }

    /** Logs a message of the facade. */
    static void logMessage(String message) {
        Logger.info(tag, message);
    }

    /** The state cache's switch for this device went on: the SDK stops. */
    static void onEnabled() {
        disable();
    }

    /** Stops the SDK: it is disabled and its data store shut down. */
    static void disable() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager != null) {
            manager.disable();
        }
        EventLogger.shutdown();
    }
}
