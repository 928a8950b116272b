/*
 * Bundles the SDK's shared services on top of the session handling of SessionManager. The
 * constructor takes the service-task executor, the config holder and the snapshot, and the context
 * creates one SdkThread, one Settings, one Platform and one Reporter itself. Several getters share
 * one instance: getSyncThread, getDispatcher and getThreadChecker return the same SdkThread,
 * getSettings and getStatus the same Settings, and five getters the same Reporter. Platform needs
 * setContext before it can report versions, and Reporter drops every event until setSink gets a
 * sink.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The services every part of the SDK shares: the SDK's own thread, the main-thread
 * platform, the enabled state and the reporter of the SDK's own diagnostic events.
 */
public class SdkContext extends SessionManager {
    private static final String TAG = SdkContext.class.getSimpleName();

    private final ServiceTaskExecutor store;
    private final UserContextHolder configHolder;
    private final ConfigSnapshot configSnapshot;
    private final SdkThread sdkThread = new SdkThread();
    private final Settings settings = new Settings();
    private final Platform platform = new Platform();
    private final Reporter reporter = new Reporter();

    public SdkContext(ServiceTaskExecutor store, UserContextHolder configHolder, ConfigSnapshot configSnapshot) {
        this.store = store;
        this.configHolder = configHolder;
        this.configSnapshot = configSnapshot;
    }

    /** Gives the platform the application whose version it reports. */
    void setContext(Context context) {
        // Prefers the application context, so the platform does not keep a short-lived context
        // such as an activity; falls back to the given context when getApplicationContext returns
        // null.
        platform.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    ServiceTaskExecutor getState() {
        return store;
    }

    UserContextHolder getConfigHolder() {
        return configHolder;
    }

    ConfigSnapshot getConfigSnapshot() {
        return configSnapshot;
    }

    SdkThread getSyncThread() {
        return sdkThread;
    }

    SdkThread getDispatcher() {
        return sdkThread;
    }

    SdkThread getThreadChecker() {
        return sdkThread;
    }

    Settings getSettings() {
        return settings;
    }

    Settings getStatus() {
        return settings;
    }

    Platform getPlatform() {
        return platform;
    }

    Reporter getErrorReporter() {
        return reporter;
    }

    Reporter getEventTracker() {
        return reporter;
    }

    Reporter getEventRecorder() {
        return reporter;
    }

    Reporter getReporter() {
        return reporter;
    }

    Reporter getEventLog() {
        return reporter;
    }

    /** The single thread on which the SDK's replicated state is changed. */
    static final class SdkThread implements ThreadFactory {
        /**
         * The executor is built with this factory, so the worker it creates is recorded in thread.
         * Threads are made lazily, so thread stays null and isCurrentThread is false until the
         * first post. If the worker dies from an uncaught exception, the executor makes a new one
         * through newThread, which updates thread.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(this);
        private volatile Thread thread;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            // Daemon, so this worker does not keep the JVM from exiting.
            thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }

        boolean isCurrentThread() {
            return Thread.currentThread() == thread;
        }

        boolean isDispatcherThread() {
            return isCurrentThread();
        }

        void checkThread() {
            check();
        }

        void check() {
            // Only logs the calling thread's name at verbose level; nothing is thrown, so the
            // caller carries on.
            if (!isCurrentThread()) {
                Logger.verbose(TAG, Thread.currentThread().getName());
            }
        }

        void post(Runnable runnable) {
            // Tasks run one at a time, in the order they were posted, on the single worker.
            executor.execute(runnable);
        }
    }

    /** Whether the SDK is enabled; also the channel the replicated components talk over. */
    static final class Settings {
        /**
         * Volatile so a change made on one thread is seen by readers on others; starts enabled.
         */
        private volatile boolean enabled = true;

        boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The host app: its version and its main thread. */
    final class Platform {
        /**
         * Volatile because setContext writes it and any thread reads it. Until it is set,
         * getAppVersion gives null and getAppBuild gives -1.
         */
        private volatile Context context;

        String getAppVersion() {
            return context == null ? null : Guard.getVersionName(context);
        }

        long getAppBuild() {
            if (context == null) {
                return -1;
            }
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Any exception, such as the package not being found, is logged and becomes -1,
                // the same value as having no context.
                return info.getLongVersionCode();
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "", e);
                return -1;
            }
        }

        void execute(ThreadType type, BaseTask task) {
            // Only MAIN goes to the main thread; every other ThreadType is posted to the SDK
            // thread.
            if (type == ThreadType.MAIN) {
                Guard.runOnMainThread(task);
            } else {
                sdkThread.post(task);
            }
        }
    }

    /** Reports the SDK's own events (errors, mismatches, device state) to the event sink. */
    static final class Reporter {
        /**
         * Volatile so a sink set on one thread is seen by record on any other.
         */
        private volatile EventSink sink;

        void setSink(EventSink sink) {
            this.sink = sink;
        }

        /**
         * Logs the exception under the type's name, then records an event whose property "0" holds
         * the exception's string form.
         */
        void report(SdkEventType type, Exception e) {
            Logger.errorWithThrowable(TAG, type.name(), e);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("0", String.valueOf(e));
            record(type.name(), properties);
        }

        /**
         * track and record(SdkEventType) do the same thing: they record the type's name with an
         * empty property map.
         */
        void track(SdkEventType type) {
            record(type.name(), new HashMap<String, Object>());
        }

        void record(SdkEventType type) {
            record(type.name(), new HashMap<String, Object>());
        }

        void record(SdkEventType type, Map<String, Object> properties) {
            record(type.name(), properties);
        }

        void record(EventType type) {
            record(type.name(), new HashMap<String, Object>());
        }

        void record(EventType type, Object value) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("0", value);
            record(type.name(), properties);
        }

        /**
         * The message goes under property "0" and the detail under "1". The event name is used as
         * given rather than taken from an enum.
         */
        void reportError(String name, String message, String detail) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("0", message);
            properties.put("1", detail);
            record(name, properties);
        }

        void reportEvent(SdkEventType type, Map<String, Object> properties) {
            record(type.name(), properties);
        }

        private void record(String name, Map<String, Object> properties) {
            // Reads the volatile once into a local so the null check and the call see the same
            // sink. With no sink set, the event is dropped silently.
            EventSink current = sink;
            if (current != null) {
                current.recordEvent(name, EventData.SDK, properties);
            }
        }
    }
}
