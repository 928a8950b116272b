/*
 * Relays Android activity lifecycle callbacks to an ActivityTracker. Creation and start go to its
 * instance handlers, and destruction goes to a static handler that receives the tracker. Resume,
 * pause, stop and state-saving callbacks are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityLifecycleListener {

    final ActivityTracker tracker;

    ActivityLifecycleForwarder(ActivityTracker activityTracker) {
        tracker = activityTracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.handleActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.handleActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destruction uses the static handler and passes the stored tracker explicitly.
        ActivityTracker.handleActivityDestroyed(tracker, activity);
    }
}
