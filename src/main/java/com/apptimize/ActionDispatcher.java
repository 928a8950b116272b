/*
 * Runs tasks against the Activity that was last resumed, and keeps track of whether the current
 * thread is inside a dispatch. processQueued runs a task at once if the caller is already
 * dispatching on the same thread. Otherwise it adds the task to the holder's pending list, and
 * runOnUi later drains that list on the UI thread through runOnUiThread and drainQueue.
 * runSynchronized and drainQueue both save runningThread and dispatching, set them, and restore
 * them in finally, so nested calls leave the outer state intact and the assert methods can check
 * it. Deferred work goes to a separate TaskQueue instead.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActionDispatcher {

    private static final String[] messages;

    /**
     * Holds the current Activity and the listeners still pending for it; runOnUi, drainQueue and
     * the assert methods all read the Activity from here.
     */
    private final ActivityHolder activityHolder = new ActivityHolder(this, null);
    private final TaskQueue queue = new TaskQueue(QueueType.DISPATCH);

    /**
     * The thread inside the innermost active dispatch, or null when none is running; compared by
     * identity in processQueued and assertOnThread.
     */
    Thread runningThread = null;
    private boolean dispatching = false;

    /**
     * The Activity whose pending list is being drained, saved and restored so that a nested drain
     * does not leak its value.
     */
    private Activity currentActivity = null;

    /**
     * The Activity is recorded before runOnUi reads it, so any tasks left pending while no
     * Activity was known get drained now.
     */
    public void onActivityResumed(final Activity activity) {
        activityHolder.setActivity(activity);
        runOnUi();
    }

    public void onActivityStopped(final Activity activity) {
        activityHolder.clearActivity(activity);
    }

    public void postToViewSafely(View view, BaseTask task) {
        // On the main thread the task runs synchronously; when mode is 0 this returns without also
        // posting to the view.
        if (Guard.isMainThread()) {
            runSynchronized(task);
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }
        view.post(wrapAction(task));

    }

    public void postToView(View view, BaseTask task) {
        view.post(wrapAction(task));
    }

    private BaseTask wrapAction(BaseTask task) {
        return new WrappedTask(this, task);
    }

    /**
     * The monitor is reentrant, so a task may call back in on the same thread; the saved values
     * restore the outer state even if the task throws.
     */
    public synchronized void runSynchronized(final BaseTask task) {
        Thread previousThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean wasDispatching = this.dispatching;
        this.dispatching = true;

        try {
            SafeRunner.run(TAG, task);
        } finally {
            this.runningThread = previousThread;
            this.dispatching = wasDispatching;
        }

    }

    public void runDeferred(final BaseTask task) {
        enqueue(new DeferredTask(this, task));
    }

    public void dispatch(final BaseTask task) {
        processQueued(new ActivityRunnableHook(this, task));
    }

    public void processQueued(ActivityListener task) {
        // Already dispatching on this thread: run at once, otherwise queue for the UI thread
        if ((this.dispatching) && (this.runningThread == Thread.currentThread())) {
            try {
                if (DispatchMonitor.listener != null) {
                    DispatchMonitor.listener.onDispatchStart(task);
                }
                // The monitor's end hook runs in finally, so it fires even when onActivity throws.
                task.onActivity(this.activityHolder.getActivity());
            } finally {
                if (DispatchMonitor.listener != null) {
                    DispatchMonitor.listener.onDispatchEnd();
                }
            }
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }
        // Queued tasks wait in the holder until a UI-thread drain for the matching Activity polls
        // them.
        this.activityHolder.addPending(task);
        runOnUi();

    }

    private void runOnUi() {
        final Activity activityRef = this.activityHolder.getActivity();

        // With no Activity the task stays pending; the next onActivityResumed calls runOnUi again
        // to drain it.
        if (activityRef == null) {
            Logger.warning(TAG, messages[4]);
            return;
        }

        activityRef.runOnUiThread(new DrainQueueRunnable(this, activityRef));

    }

    synchronized void drainQueue(final Activity activityRef) {
        // The mode is read once, so the loop condition stays fixed for the whole drain.
        int flagMode = RuntimeFlags.mode;

        // The Activity may have been replaced between posting and running; in that case this stale
        // runnable only logs.
        if (this.activityHolder.getActivity() != activityRef) {
            Logger.debug(TAG, messages[5]);

        } else {
            Thread previousThread = this.runningThread;
            this.runningThread = Thread.currentThread();
            boolean wasDispatching = this.dispatching;
            this.dispatching = true;
            Activity previousActivity = this.currentActivity;
            this.currentActivity = activityRef;
            try {
                ActivityListener task = this.activityHolder.pollPending(activityRef);

                // Runs the tasks queued for this activity one after another
                do {
                    if (task == null) {
                        return;
                    }

                    SafeRunner.run(TAG, new PendingTaskRunner(this, task, activityRef));
                    // Polling after each task means mode 0 keeps going until pollPending returns
                    // null, while any other mode runs at most one task per drain.
                    task = this.activityHolder.pollPending(activityRef);
                } while (flagMode == 0);

            } finally {
                this.runningThread = previousThread;
                this.dispatching = wasDispatching;
                this.currentActivity = previousActivity;
            }
        }


    }

    public void enqueue(final BaseTask task) {
        queue.enqueue(task);
    }

    public void assertOnThread() {
        // With strict checks off, every thread passes without a check.
        if (!Diagnostics.strictChecks) {
            return;
        }
        if (this.runningThread != Thread.currentThread()) {
            Logger.errorDefaultTag(TAG, messages[3]);
            throw new IllegalStateException(messages[2]);
        }

    }

    public void assertActivity(final Activity activityRef) {
        if (this.activityHolder.getActivity() != activityRef) {
            Logger.errorDefaultTag(TAG, messages[7]);
            throw new IllegalStateException(messages[6]);
        }

    }

    public void assertInDispatch() {
        // Both the thread and the flag must match, so a call made outside any runSynchronized or
        // drainQueue throws.
        assertOnThread();
        if (!this.dispatching) {
            Logger.errorDefaultTag(TAG, messages[0]);
            throw new IllegalStateException(messages[1]);
        }
    }

    static final String TAG;

    static {
        // Each message is stored XOR-ed with a repeating five-value mask
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // The mask is chosen by index % 5; for example, index 7 gives 7 % 5 = 2 and uses the case
        // 2 value.
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5)
                {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[index] = ((char)(chars[index] ^ mask));
                index += 1;
            }
            // Interning returns the canonical instance for equal text.
            decoded[slot] = new String(chars).intern();
        }
        messages = decoded;
        TAG = ActionDispatcher.class.getSimpleName();
    }
}
