/*
 * On run, stores the current manager's user id in the shared reference for the waiting caller.
 * With no current manager it returns early and sets nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the id of the app's user.
 */
class StringResultTask extends BaseTask {
    final StringResultReader outer;
    final AtomicReference<String> ref;

    StringResultTask(StringResultReader reader, AtomicReference<String> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.getUserId());
    }
}
