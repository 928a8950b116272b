package com.apptimize;

/**
 * Tells the app's enrollment listener, on the main thread, that the user left a test and why.
 */
class UnenrolledNotifier extends BaseTask {
    final StateProvider outer;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrolledNotifier(StateProvider provider, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo,
                       Apptimize.UnenrollmentReason reason) {
        this.outer = provider;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
