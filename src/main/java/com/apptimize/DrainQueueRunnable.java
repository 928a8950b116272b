/*
 * Wraps a call that drains the dispatcher's queue for a fixed activity as a task that can run
 * later.
 */
package com.apptimize;

import android.app.Activity;

class DrainQueueRunnable extends BaseTask {

    final ActionDispatcher outer;
    final Activity activity;

    DrainQueueRunnable(ActionDispatcher dispatcher, Activity activity) {
        this.outer = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        outer.drainQueue(activity);
    }
}
