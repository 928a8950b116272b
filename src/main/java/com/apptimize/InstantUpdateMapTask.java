/*
 * A task that stores the current ApptimizeManager's map of instant-update and winner info, by
 * name, into the shared AtomicReference for the caller to read.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the instant updates and winners the user gets, by name.
 */
class InstantUpdateMapTask extends BaseTask {
    final InstantUpdateMapReader outer;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> ref;

    InstantUpdateMapTask(InstantUpdateMapReader reader, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        // With no current manager, the reference is left as the caller set it.
        if (manager == null) {
            return;
        }
        ref.set(manager.getInstantUpdateInfo());
    }
}
