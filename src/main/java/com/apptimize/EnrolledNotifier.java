package com.apptimize;

/**
 * Tells the app's enrollment listener, on the main thread, that the user entered a test.
 */
class EnrolledNotifier extends BaseTask {
    final StateProvider outer;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrolledNotifier(StateProvider provider, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.outer = provider;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
