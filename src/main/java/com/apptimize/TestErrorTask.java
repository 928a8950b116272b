package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the reader's code-block test and keeps the exception the variant threw, if any.
 */
class TestErrorTask extends BaseTask {
    final TestErrorReader outer;
    final AtomicReference<RuntimeException> ref;

    TestErrorTask(TestErrorReader reader, AtomicReference<RuntimeException> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.runTest(outer.testName, outer.test));
    }
}
