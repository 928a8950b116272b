package com.apptimize;

import org.json.JSONObject;

/**
 * The dashboard's preview session over the app's views: it applies the visual changes to the
 * tracked binders, takes the configs and assignments the dashboard pushes, keeps the
 * session's user while the dashboard is connected, and sends the dashboard a capture of the
 * screen each time it refreshes.
 */
class PreviewSession {

    /** Flushes the views the changes are bound to. */
    interface FlushListener {
        void onFlush();
    }

    /** The dashboard session's state: the user it previews as and the assignment it pushed. */
    final class Sync {
        private JSONObject user = null;
        private JSONObject assignment = null;

        synchronized void updateUser(JSONObject content) {
            user = content;
        }

        synchronized void assign(JSONObject content) {
            assignment = content;
        }

        /** Writes the session's state to the debug event log. */
        synchronized void flush() {
            if (user != null) {
                EventLogger.writeEntry("", user);
            }
            if (assignment != null) {
                EventLogger.writeEntry("", assignment);
            }
            EventLogger.flushState();
        }

        /** Ends the session: its user and assignment are dropped. */
        synchronized void finish() {
            user = null;
            assignment = null;
        }

        /** Starts over once the dashboard has sent its state again. */
        void reset() {
            finish();
            applyChanges(true);
        }
    }

    /** Runs the session's tasks: on the UI dispatcher, or on the main thread. */
    final class Handler {
        void submit(BaseTask task) {
            tracker.dispatcher.dispatch(task);
        }

        void post(BaseTask task) {
            Guard.runOnMainThread(task);
        }
    }

    /** Keeps the dashboard's error events in the debug event log. */
    static final class ErrorLog {
        void record(JSONObject event) {
            EventLogger.writeEntry("", event);
        }
    }

    final ActivityTracker tracker;
    final StateProvider dataStore;
    final SdkContext sdkContext;
    final Sync sync = new Sync();
    final Handler handler = new Handler();
    final ErrorLog eventLog = new ErrorLog();
    final ScreenCaptureController capture;

    private final FlushListener flushListener = new FlushListener() {
        @Override
        public void onFlush() {
            for (ViewBinder binder : tracker.bindings()) {
                binder.rebind(tracker.target);
            }
        }
    };

    PreviewSession(ActivityTracker tracker, StateProvider dataStore, SdkContext sdkContext, MessageDispatcher channel) {
        this.tracker = tracker;
        this.dataStore = dataStore;
        this.sdkContext = sdkContext;
        this.capture = new ScreenCaptureController(tracker, channel.sessionId, channel, ExecutorHolder.SCHEDULER_EXECUTOR);
        dataStore.addStateListener(new ComponentTreeCallback(this));
    }

    FlushListener getFlushListener() {
        return flushListener;
    }

    /** Applies the current visual changes, rebinds every binder and captures the screen. */
    void refresh() {
        applyChanges(true);
        capture.requestCapture();
    }

    /** Applies a config the dashboard pushed, then the visual changes it holds. */
    void onMessage(JSONObject message) {
        dataStore.trackEventFor(Command.fromJson(message, sdkContext));
        refresh();
    }

    /** Keeps the assignment the dashboard pushed for the session and applies the visual changes. */
    void onExperimentAssigned(JSONObject content) {
        sync.assign(content);
        refresh();
    }

    // applies the current visual changes; when told to, rebinds every binder as well
    private void applyChanges(boolean applyImmediately) {
        tracker.dispatcher.dispatch(new ChangeApplier(tracker, applyImmediately));
    }

    static void applyChanges(PreviewSession tree, boolean applyImmediately) {
        tree.applyChanges(applyImmediately);
    }
}
