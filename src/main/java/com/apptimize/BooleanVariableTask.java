package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads whether the reader's feature flag is on; a flag the config does not hold is off.
 */
class BooleanVariableTask extends BaseTask {
    final BooleanVariableReader outer;
    final AtomicBoolean ref;

    BooleanVariableTask(BooleanVariableReader reader, AtomicBoolean ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        Boolean on = manager.getDataStore().getFeatureFlags().get(outer.name);
        if (on != null) {
            ref.set(on);
        }
    }
}
