/*
 * Adapts the activity lifecycle listener interface to an ActivityTracker fixed at construction.
 * Only creation and start are forwarded, to handleActivityCreated and handleActivityStarted
 * respectively. The other five callbacks shown do nothing, so the tracker never sees resume,
 * pause, stop, state saving or destruction through this adapter.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Internal adapter implementation that passes callbacks to an ActivityHost.
 */
class ActivityCallbackAdapter implements ActivityLifecycleListener {

    private final ActivityTracker host;

    ActivityCallbackAdapter(ActivityTracker host) {
        this.host = host;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        host.handleActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        host.handleActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Intentionally no-op
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Intentionally no-op
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Intentionally no-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
        // Intentionally no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Intentionally no-op
    }

}
