/*
 * Callback contract with one method per Activity lifecycle stage, from creation through start,
 * resume, pause, stop and state saving to destruction, each given the Activity concerned.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Provides Activity LifecycleListener events
 */
public interface ActivityLifecycleListener {
    //Lifecycle Listener events:
    void onActivityCreated(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivitySaveInstanceState(Activity activity);
    void onActivityDestroyed(Activity activity);
}
