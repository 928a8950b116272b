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

public class ApptimizeManager {
    public static String sdkName = decode(unmask(""));
    private final StateProvider dataStore;
    private final MessageDispatcher refresher;
    private final SdkContext sdkContext;
    private final Context appContext;
    private final String appKey;
    private final JsonFileStore primaryCache;
    private final JsonFileStore secondaryCache;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean offline;

    public ApptimizeManager(StateProvider dataStore, MessageDispatcher refresher, SdkContext sdkContext, Context appContext, String appKey, JsonFileStore primaryCache, JsonFileStore secondaryCache, ApptimizeOptions options, Properties properties, boolean offline) {
        this.dataStore = dataStore;
        this.refresher = refresher;
        this.sdkContext = sdkContext;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.options = options;
        this.properties = properties;
        this.offline = offline;
        current = this;
    }

    private static final String logTag = ApptimizeManager.class.getSimpleName();

    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestRecord testRecord, String apptimizeTestLabel, StateProvider dataStore) {
        String methodName = strings[21];
        try {
            if (testRecord != null) {
                methodName = testRecord.getMethodName();
            }

            Method method = null;
            try {
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException nsme) {
                // Try the alternate spelling of the method name
                String altName = null;
                String reportedName = methodName;
                if (methodName.contains(strings[12])) {
                    altName = methodName.replace(strings[19], strings[30]);
                } else if (methodName.contains(strings[6])) {
                    altName = methodName.replace(strings[20], strings[36]);
                    reportedName = altName;
                }
                if (altName != null) {
                    try {
                        method = test.getClass().getMethod(altName);
                        methodName = altName;
                    } catch (NoSuchMethodException nsme2) {
                        method = null;
                    }
                }
                if (method == null) {
                    Logger.errorDefaultTag(logTag, strings[7] + reportedName + strings[25] + apptimizeTestLabel + strings[28]);
                    methodName = strings[11];
                    test.baseline();
                    return null;
                }
            }

            if (testRecord != null) {
                Logger.infoDefaultTag(logTag, strings[23] + apptimizeTestLabel + strings[22] + methodName + strings[16]);
            }

            for (Class<?> exceptionType : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.errorDefaultTag(logTag, strings[14] + methodName + strings[31] + apptimizeTestLabel + strings[37]);
                    methodName = strings[18];
                    test.baseline();
                    return null;
                }
            }

            if (testRecord != null && dataStore != null) {
                dataStore.enrollExperiment(Flags.buildKey(strings[8], null, apptimizeTestLabel));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException iae) {
                Logger.errorWithThrowableDefaultTag(logTag, strings[13] + methodName + strings[26] + apptimizeTestLabel + strings[33], iae);
                methodName = strings[27];
                test.baseline();
                return null;
            } catch (InvocationTargetException ite) {
                // this is where it should give us the exception their code threw
                if (ite.getCause() instanceof RuntimeException) {
                    Logger.errorWithThrowableDefaultTag(logTag, strings[10] + methodName + strings[29] + apptimizeTestLabel + strings[17], ite);
                    return (RuntimeException)(ite.getCause());
                } else {
                    Logger.errorWithThrowableDefaultTag(logTag, strings[35] + methodName + strings[24] + apptimizeTestLabel + strings[9], ite);
                }

                return null;
            }
        } catch (RuntimeException e) {
            Logger.errorWithThrowableDefaultTag(logTag, strings[32] + methodName + strings[34] + apptimizeTestLabel + strings[15], e);
            return e;
        }
    }

    public RuntimeException runTest(String apptimizeTestLabel, ApptimizeTest test) {
        TestRecord testRecord = null;
        try {
            String configLabel = Flags.buildKey(strings[52], null, apptimizeTestLabel);
            BaseValue configValue = dataStore.getVariable(configLabel);
            if (configValue == null) {
                Logger.debugDefaultTag(logTag, strings[50] + apptimizeTestLabel + strings[54]);
            } else if (!(configValue instanceof TestRecord)) {
                Logger.infoDefaultTag(logTag, strings[51] + apptimizeTestLabel + strings[53]);
            } else {
                testRecord = (TestRecord) configValue;
            }
        } catch (Exception e) {
            Logger.warningWithThrowable(logTag, strings[55], e);
            try {
                test.baseline();
            } catch (RuntimeException re) {
                return re;
            }
            return null;
        }

        return invokeTestMethod(test, testRecord, apptimizeTestLabel, dataStore);
    }

    public ConfigSnapshot getConfig() {
        return sdkContext.getConfigSnapshot();
    }

    public MessageDispatcher getRefresher() {
        return refresher;
    }

    public StateProvider getDataStore() {
        return dataStore;
    }

    public void setUserId(String userId) {
        dataStore.trackCount(userId);
    }

    public void setMetric(String metricName, double value) {
        dataStore.recordMetricValue(metricName, value);
    }

    public void addMetric(String metricName, double value) {
        dataStore.recordMetric(metricName, value);
    }

    public void trackEvent(String experimentName, EventData data, Map<String, Object> metadata) {
        dataStore.trackEventOfType(experimentName, data, new HashMap<String, Object>(metadata));
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        // Get the default value - this will be used any time we cannot find another one
        Object defaultValue = VarAccessor.defaultValue(variable);

        String variableLabel = VarAccessor.label(variable);
        BaseValue internalVar = dataStore.getVariable(variableLabel);

        if (internalVar == null) {
            Logger.debugDefaultTag(logTag, strings[69] + Flags.formatLabel(variableLabel) + strings[70]);

            // We couldn't find the variable, so we have to use the default value
            return (T) defaultValue;
        }

        String expectedType = VarAccessor.type(variable);
        if (!internalVar.getType().equals(expectedType)) {
            Logger.errorDefaultTag(logTag, strings[60] + Flags.formatLabel(variableLabel) + strings[71] + internalVar.getType() + strings[65]);
            sdkContext.getEventTracker().track(SdkEventType.VARIABLE_MISMATCH);

            // They asked for the wrong kind of variable, so we give them the default value
            return (T) defaultValue;
        }

        // If it's supposed to be a member variable but it isn't, boot them.
        String codeExpName = VarAccessor.experimentName(variable);
        if (codeExpName != null) {
            if (!(internalVar instanceof ExperimentValue)) {
                Logger.errorDefaultTag(logTag, strings[68] + Flags.formatLabel(variableLabel) + strings[61]);
                sdkContext.getEventTracker().track(SdkEventType.VARIABLE_MISMATCH);

                // They asked for the wrong kind of variable, so we give them the default value
                return (T) defaultValue;
            }

            String serverExpName = ((ExperimentValue)internalVar).getExperimentName();
            if (!codeExpName.equals(serverExpName)) {
                Logger.errorDefaultTag(logTag, strings[64] + Flags.formatLabel(variableLabel) + strings[63] + serverExpName + strings[67]);
                sdkContext.getEventTracker().track(SdkEventType.VARIABLE_MISMATCH);

                // They asked for the wrong kind of variable, so we give them the default value
                return (T) defaultValue;
            }
        }

        // No previous problems, so enroll as normal
        dataStore.enrollExperiment(variableLabel);

        Object value;
        if (internalVar.isUsingDefault()) {
            // The server value asks for the default from code
            value = defaultValue;
        } else {
            // Use the value from the server
            value = internalVar.getValue();
        }

        Logger.infoDefaultTag(logTag, strings[62] + Flags.formatLabel(variableLabel) + strings[66] + value + "");

        return (T) value;
    }

    public void setAttributes(Map<String, Object> attributes) {
        dataStore.setUserAttributes(attributes);
        MessageDispatcher refresher = getRefresher();
        if (refresher != null) {
            refresher.sendConfigKeys();
        }
    }

    public void setScopedAttribute(EventType type, String key, Object value) {
        dataStore.setAttribute(type, key, value);
        MessageDispatcher refresher = getRefresher();
        if (refresher != null) {
            refresher.sendConfigKeys();
        }
    }

    public void setScopedAttributes(EventType type, Map<String, Object> attributes) {
        dataStore.updateAttributes(type, attributes);
        MessageDispatcher refresher = getRefresher();
        if (refresher != null) {
            refresher.sendConfigKeys();
        }
    }

    public void clearScope(EventType type) {
        dataStore.removeAttribute(type);
        MessageDispatcher refresher = getRefresher();
        if (refresher != null) {
            refresher.sendConfigKeys();
        }
    }

    public Map<String, Object> getScopeAttributes(EventType type) {
        return dataStore.getAttributesFor(type);
    }

    public Object getDefaultAttribute(String key) {
        return getAttribute(EventType.DEFAULT, key);
    }

    public Object getAttribute(EventType type, String key) {
        return dataStore.getAttribute(type, key);
    }

    public Map<String, ApptimizeTestInfo> getTests() {
        return dataStore.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfo() {
        return dataStore.getInstantUpdates();
    }

    public Map<Long, Map<String, Object>> getEventsByTime() {
        return dataStore.getEnrollmentMetadata();
    }

    public void setCustomerId(String userId) {
        String displayName = userId;
        if (userId == null) {
            displayName = strings[48];
        }
        DebugHooks.log(strings[49] + displayName);

        Guard.storeValue(appContext, userId);
        dataStore.setCustomerUserId(userId);
    }

    public String getInstallId() {
        return Guard.getInstallId(appContext, sdkContext);
    }

    public String getUserId() {
        return dataStore.getCustomerUserId();
    }

    /**
     * Passes the OnExperimentRunListener on to the data store.
     * @param listener The OnExperimentRunListener to attach.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.setExperimentRunListener(listener);
    }

    /**
     * Passes the OnTestRunListener on to the data store.
     * @param listener The OnTestRunListener to attach.
     */
    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        dataStore.setTestRunListener(listener);
    }

    /**
     * Passes the OnTestEnrollmentChangedListener on to the data store.
     * @param listener The OnTestEnrollmentChangedListener to attach.
     */
    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        dataStore.setEnrollmentListener(listener);
    }

    /**
     * Removes an OnExperimentsProcessedListener.
     * @param onExperimentsProcessedListener The OnExperimentsProcessedListener to remove.
     */
    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        dataStore.removeExperimentsProcessedListener(onExperimentsProcessedListener);
    }

    /**
     * Attaches an OnExperimentsProcessedListener.
     * @param onExperimentsProcessedListener The OnExperimentsProcessedListener to attach.
     */
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        dataStore.addExperimentsProcessedListener(onExperimentsProcessedListener);
    }

    /**
     * The property keys accepted by validateProperties.
     */
    static final Set<String> reservedKeys;
    static {
        Set<String> keySet = new HashSet<String>();
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        keySet.add(decode(unmask("")));
        reservedKeys = Collections.unmodifiableSet(keySet);
    }

    /**
     * Validates the properties and trims their values.
     * @param properties The properties to validate.
     * @exception ConfigException2 when a key is not accepted or has no value.
     */
    public static void validateProperties(Properties properties) {
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String)names.nextElement();
            String value = properties.getProperty(key);

            if (value == null || !ApptimizeManager.reservedKeys.contains(key)) {
                throw new ConfigException2(strings[45] + key);
            }

            properties.setProperty(key, value.trim());
        }
    }

    /**
     * Gets the environment name, either set directly or looked up from its mapped key.
     * @param properties The properties passed in.
     * @return The environment name, or null.
     */
    public static String getEnvironmentName(Properties properties) {
        if (properties.containsKey(strings[40])) {
            return properties.getProperty(strings[39]);
        } else {
            return lookupMapped(properties, strings[38], environmentMap);
        }
    }

    /**
     * Gets the region name, either set directly or looked up from its mapped key.
     * @param properties The properties passed in.
     * @return The region name, or null.
     */
    public static String getRegion(Properties properties) {
        if (properties.containsKey(strings[58])) {
            return properties.getProperty(strings[57]);
        } else {
            return lookupMapped(properties, strings[56], regionMap);
        }
    }

    /**
     * Gets the client variant name, either set directly or looked up from its mapped key.
     * @param properties The properties passed in.
     * @return The client variant name, or null.
     */
    public static String getClientVariant(Properties properties) {
        if (properties.containsKey(strings[44])) {
            return properties.getProperty(strings[43]);
        } else {
            return lookupMapped(properties, strings[42], platformMap);
        }
    }

    /**
     * Looks up the value stored under a key and maps it through the given mappings.
     * @param properties The properties passed in.
     * @param referenceKey The key whose value is looked up in the mappings.
     * @param mappings The allowed values and what they map to.
     * @return The mapped value, or null if the key is not present.
     * @exception ConfigException2 when the value under the key has no mapping.
     */
    private static String lookupMapped(Properties properties, String referenceKey, Map<String, String> mappings) {
        if (properties.containsKey(referenceKey)) {
            String nickName = properties.getProperty(referenceKey);
            if (!mappings.containsKey(nickName)) {
                throw new ConfigException2(strings[72] + referenceKey + strings[73] + nickName);
            }
            return mappings.get(nickName);
        }

        return null;
    }

    /**
     * Gets the refresh interval from the properties. Returns null when no region is set;
     * values below 3000 are raised to 3000.
     * @param properties The properties passed in.
     * @return The refresh interval, or null.
     */
    public static Long getRefreshInterval(Properties properties) {
        if (getRegion(properties) == null) {
            return null;
        }
        String raw = properties.getProperty(strings[5]);
        if (raw != null) {
            try {
                Long interval = Long.parseLong(raw);
                if (interval == null) {
                    return null;
                }
                if (interval < 3000) {
                    Logger.warningDefaultTag(logTag, strings[4]);
                    return 3000L;
                }
                return interval;
            } catch (NumberFormatException nfe) {
                throw new ConfigException2(strings[3]);
            }
        }

        return null;
    }

    /**
     * Gets the sync interval from the properties. Returns null when no region is set;
     * values below 3000 are raised to 3000.
     * @param properties The properties passed in.
     * @return The sync interval, or null.
     */
    public static Long getSyncInterval(Properties properties) {
        if (getRegion(properties) == null) {
            return null;
        }
        String raw = properties.getProperty(strings[2]);
        if (raw != null) {
            try {
                Long interval = Long.parseLong(raw);
                if (interval == null) {
                    return null;
                }
                if (interval < 3000) {
                    Logger.warningDefaultTag(logTag, strings[1]);
                    return 3000L;
                }
                return interval;
            } catch (NumberFormatException nfe) {
                throw new ConfigException2(strings[0]);
            }
        }

        return null;
    }

    /**
     * Gets an optional flag from the properties.
     * @param properties The properties passed in.
     * @return The flag value, or null if it is not set.
     */
    public static Boolean getOptionalFlag(Properties properties) {
        String raw = properties.getProperty(strings[46]);
        if (raw != null) {
            return Boolean.valueOf(raw);
        }
        return null;
    }

    /**
     * Gets the URL override from the properties, if available.
     * @param properties The properties passed in.
     * @return The URL override, or null.
     */
    public static String getUrlOverride(Properties properties) {
        return properties.getProperty(strings[41]);
    }

    /**
     * Gets whether or not testing is enabled.
     * @param properties The properties passed in.
     * @return The flag value, or false if it is not set.
     */
    public static boolean isTestingEnabled(Properties properties) {
        String raw = properties.getProperty(strings[47]);
        if (raw != null) {
            return Boolean.valueOf(raw);
        }
        return false;
    }

    /**
     * Gets whether or not logging is enabled.
     * @param properties The properties passed in.
     * @return The flag value, or false if it is not set.
     */
    public static boolean isLoggingEnabled(Properties properties) {
        String raw = properties.getProperty(strings[59]);
        if (raw != null) {
            return Boolean.valueOf(raw);
        }
        return false;
    }

    public void initializeStores() {
        initializeComponents(primaryCache, secondaryCache, appContext, sdkContext);
    }

    public static void initializeComponents(JsonFileStore primaryCache, JsonFileStore secondaryCache, Context appContext, SdkContext sdkContext) {
        clearCaches(primaryCache, secondaryCache);

        PreferenceStore.getInstance().open(appContext);

        StateCache.setup(appContext, sdkContext);

        ServiceRegistry.register(ContextServices.from(appContext));
    }

    public static void clearCaches(JsonFileStore primary, JsonFileStore secondary) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primary.open().clear();
            secondary.open().clear();
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public Context getContext() {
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

    public RuntimeException runTestByName(ApptimizeTest test, String apptimizeTestName, String apptimizeTestLabel) {
        TestRecord testRecord = new TestRecord(apptimizeTestName, apptimizeTestLabel, false, null, null);

        return invokeTestMethod(test, testRecord, apptimizeTestLabel, dataStore);
    }

    public boolean isOffline() {
        return offline;
    }

    // the manager the app's calls on the SDK thread go to (see ApiCallThread)
    private static volatile ApptimizeManager current = null;

    static ApptimizeManager getCurrent() {
        return current;
    }

    /**
     * Disables the SDK and shuts its data store down; gives up the cross-process lock and pauses the
     * app's other processes (unless the pause came from them). Once is enough: the device switch
     * and the pause that comes back from the service ask again.
     */
    void disable() {
        if (!sdkContext.getSettings().isEnabled()) {
            return;
        }
        sdkContext.getSettings().setEnabled(false);
        dataStore.shutdown();
        MessengerServiceBridge bridge = sdkContext.getBridge();
        if (bridge != null) {
            bridge.notifyExit();
            bridge.flush();
        }
    }

    static final Map<String, String> environmentMap;
    static {
        Map<String, String> map = new HashMap<String, String>();

        map.put(decode(unmask("")), decode(unmask("")));
        map.put(decode(unmask("")), decode(unmask("")));

        environmentMap = Collections.unmodifiableMap(map);
    }

    static final Map<String, String> regionMap;
    static {
        Map<String, String> map = new HashMap<String, String>();

        map.put(decode(unmask("")), decode(unmask("")));
        map.put(decode(unmask("")), decode(unmask("")));

        regionMap = Collections.unmodifiableMap(map);
    }

    static final Map<String, String> platformMap;
    static {
        Map<String, String> map = new HashMap<String, String>();

        map.put(decode(unmask("")), decode(unmask("")));
        map.put(decode(unmask("")), decode(unmask("")));

        platformMap = Collections.unmodifiableMap(map);
    }

    private static final String[] strings = {
            /* 0 */ decode(unmask("")),
            /* 1 */ decode(unmask("")),
            /* 2 */ decode(unmask("")),
            /* 3 */ decode(unmask("")),
            /* 4 */ decode(unmask("")),
            /* 5 */ decode(unmask("")),
            /* 6 */ decode(unmask("")),
            /* 7 */ decode(unmask("")),
            /* 8 */ decode(unmask("")),
            /* 9 */ decode(unmask("")),
            /* 10 */ decode(unmask("")),
            /* 11 */ decode(unmask("")),
            /* 12 */ decode(unmask("")),
            /* 13 */ decode(unmask("")),
            /* 14 */ decode(unmask("")),
            /* 15 */ decode(unmask("")),
            /* 16 */ decode(unmask("")),
            /* 17 */ decode(unmask("")),
            /* 18 */ decode(unmask("")),
            /* 19 */ decode(unmask("")),
            /* 20 */ decode(unmask("")),
            /* 21 */ decode(unmask("")),
            /* 22 */ decode(unmask("")),
            /* 23 */ decode(unmask("")),
            /* 24 */ decode(unmask("")),
            /* 25 */ decode(unmask("")),
            /* 26 */ decode(unmask("")),
            /* 27 */ decode(unmask("")),
            /* 28 */ decode(unmask("")),
            /* 29 */ decode(unmask("")),
            /* 30 */ decode(unmask("")),
            /* 31 */ decode(unmask("")),
            /* 32 */ decode(unmask("")),
            /* 33 */ decode(unmask("")),
            /* 34 */ decode(unmask("")),
            /* 35 */ decode(unmask("")),
            /* 36 */ decode(unmask("")),
            /* 37 */ decode(unmask("")),
            /* 38 */ decode(unmask("")),
            /* 39 */ decode(unmask("")),
            /* 40 */ decode(unmask("")),
            /* 41 */ decode(unmask("")),
            /* 42 */ decode(unmask("")),
            /* 43 */ decode(unmask("")),
            /* 44 */ decode(unmask("")),
            /* 45 */ decode(unmask("")),
            /* 46 */ decode(unmask("")),
            /* 47 */ decode(unmask("")),
            /* 48 */ decode(unmask("")),
            /* 49 */ decode(unmask("")),
            /* 50 */ decode(unmask("")),
            /* 51 */ decode(unmask("")),
            /* 52 */ decode(unmask("")),
            /* 53 */ decode(unmask("")),
            /* 54 */ decode(unmask("")),
            /* 55 */ decode(unmask("")),
            /* 56 */ decode(unmask("")),
            /* 57 */ decode(unmask("")),
            /* 58 */ decode(unmask("")),
            /* 59 */ decode(unmask("")),
            /* 60 */ decode(unmask("")),
            /* 61 */ decode(unmask("")),
            /* 62 */ decode(unmask("")),
            /* 63 */ decode(unmask("")),
            /* 64 */ decode(unmask("")),
            /* 65 */ decode(unmask("")),
            /* 66 */ decode(unmask("")),
            /* 67 */ decode(unmask("")),
            /* 68 */ decode(unmask("")),
            /* 69 */ decode(unmask("")),
            /* 70 */ decode(unmask("")),
            /* 71 */ decode(unmask("")),
            /* 72 */ decode(unmask("")),
            /* 73 */ decode(unmask("")),
    };

    // A single-character string has its character flipped before decoding
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
