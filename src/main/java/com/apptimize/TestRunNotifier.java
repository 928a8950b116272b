package com.apptimize;

/**
 * Tells the app's test-run listener, on the main thread, that a test ran.
 */
class TestRunNotifier extends BaseTask {
    final StateProvider outer;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(StateProvider provider, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.outer = provider;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
