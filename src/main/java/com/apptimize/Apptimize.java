package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    static ValueQueue eventQueue = null;

    /** When set, is offered each log line first; a true result means it handled the line. */
    static LogInterceptor logInterceptor = null;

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

    /** Logs a message of the facade. */
    static void logMessage(String message) {
        Logger.info(tag, message);
    }

    /** The SDK has been enabled for this device: its debug event log starts writing. */
    static void onEnabled() {
        EventLogger.enable();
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
