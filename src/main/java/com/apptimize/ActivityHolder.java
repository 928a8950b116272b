/*
 * Holds the current activity and a first-in, first-out queue of listeners. Every access goes
 * through the object's lock, so threads see them consistently.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;

class ActivityHolder {

    final ActionDispatcher outer;
    private Activity activity;
    private final LinkedList<ActivityListener> pending = new LinkedList<ActivityListener>();

    /**
     * The second argument is ignored.
     */
    ActivityHolder(ActionDispatcher dispatcher, Object unused) {
        this.outer = dispatcher;
    }

    synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    synchronized void clearActivity(Activity activity) {
        // Clears only if the given activity is still current, so a late call for an old activity
        // leaves a newer one in place.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void addPending(ActivityListener task) {
        pending.addLast(task);
    }

    // the next queued task, while the given activity is still the current one
    synchronized ActivityListener pollPending(Activity activity) {
        // Leaves the queue untouched when the given activity is not the current one.
        if (this.activity != activity) {
            return null;
        }
        return pending.pollFirst();
    }
}
