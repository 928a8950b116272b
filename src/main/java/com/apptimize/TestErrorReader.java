/*
 * Obtains a RuntimeException for a test, given the test object, its name and the options, by
 * running a TestErrorTask through ApiCallThread.runAndWait.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorReader extends DeferredValue<RuntimeException> {

    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestErrorReader(final ApptimizeTest test,
                    final String testName,
                    final ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException compute() {
        // The reference starts empty, so null means the task stored no exception; the exception is
        // returned, not thrown.
        AtomicReference<RuntimeException> ref = new AtomicReference<>();
        ApiCallThread.runAndWait(new TestErrorTask(this, ref));
        return ref.get();
    }


}
