/*
 * Runs an ActivityListener on one activity, bracketed by DispatchMonitor's start and end callbacks
 * when a monitor listener is set.
 */
package com.apptimize;

import android.app.Activity;

class PendingTaskRunner extends BaseTask {

    final ActionDispatcher outer;
    final ActivityListener task;
    final Activity activity;

    PendingTaskRunner(ActionDispatcher dispatcher, ActivityListener task, Activity activity) {
        this.outer = dispatcher;
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (DispatchMonitor.listener != null) {
                DispatchMonitor.listener.onDispatchStart(task);
            }
            // onDispatchEnd is in finally, so it runs even if onActivity throws; the listener is
            // read again there, so it may have changed.
            task.onActivity(activity);
        } finally {
            if (DispatchMonitor.listener != null) {
                DispatchMonitor.listener.onDispatchEnd();
            }
        }
    }
}
