/*
 * Runs a wrapped task when an activity callback arrives, and has the debug scheduler, when one is
 * installed, pause for that task and resume afterward.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRunnableHook extends IdentifiedBase {

    final BaseTask runnable;
    final ActionDispatcher dispatcher;

    ActivityRunnableHook(ActionDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.runnable = task;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (DebugHooks.scheduler != null) {
                DebugHooks.scheduler.pause(runnable);
            }
            runnable.run();
        }
        finally {
            // Resume sits in finally, so the scheduler is released even when the task throws.
            if (DebugHooks.scheduler != null) {
                DebugHooks.scheduler.resume();
            }
        }
    }
}
