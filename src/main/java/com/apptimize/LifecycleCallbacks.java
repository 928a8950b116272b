/*
 * Counts started and resumed activities to track whether the app is in the foreground, and fans
 * each lifecycle event out to the added ActivityLifecycleListeners. The first resume while in the
 * background turns foreground on and calls onForeground on each registered ActivityCallbacks. A
 * pause posts a check to the main thread that calls onLastActivityPaused only if no activity
 * resumed in the meantime, and onActivityStopped is passed on when the started count reaches zero.
 * The copy-on-write lists let callbacks be added while events are being delivered.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Activity lifecycle, registered with the Application: passes each event to the SDK's
 * lifecycle listeners and the UI dispatcher, and the app's foreground state to the
 * {@link ActivityCallbacks} registered through {@link ResultHandler}.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ResultHandler {

    private final ActionDispatcher dispatcher;
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
    private final List<ActivityCallbacks> foregroundCallbacks = new CopyOnWriteArrayList<ActivityCallbacks>();
    /**
     * Posting to the main looper lets a following onActivityResumed, which Android delivers on the
     * main thread, run before the background check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These counters are not synchronized; they rely on the lifecycle callbacks and the posted
     * runnable all running on the main thread.
     */
    private int started = 0;
    private int resumed = 0;
    private boolean foreground = false;

    LifecycleCallbacks(ActionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onResult(ActivityCallbacks callbacks) {
        foregroundCallbacks.add(callbacks);
    }

    void addCallback(ActivityLifecycleListener callback) {
        listeners.add(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The dispatcher hears of the resume before the listeners do.
        dispatcher.onActivityResumed(activity);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
        // Example: A pauses (resumed goes 1 to 0) and posts a check; B resumes (0 to 1) before the
        // check runs, so the check sees 1 and the app stays in the foreground.
        resumed++;
        if (!foreground) {
            foreground = true;
            for (ActivityCallbacks callbacks : foregroundCallbacks) {
                callbacks.onForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
        resumed--;
        // the last resumed activity paused unless another one resumes right after it
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resumed == 0 && foreground) {
                    foreground = false;
                    for (ActivityCallbacks callbacks : foregroundCallbacks) {
                        callbacks.onLastActivityPaused(activity);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatcher.onActivityStopped(activity);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
        // Pre-decrement: the callbacks run only when the last started activity stops, with started
        // going from 1 to 0, not on every stop.
        if (--started == 0) {
            for (ActivityCallbacks callbacks : foregroundCallbacks) {
                callbacks.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
