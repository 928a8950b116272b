package com.apptimize;

/**
 * Run by the session manager when a new session starts: the config is evaluated again.
 */
class SessionHook extends BaseTask {
    final StateProvider outer;

    SessionHook(StateProvider provider) {
        this.outer = provider;
    }

    @Override
    public void run() {
        outer.refreshEnrollments();
    }
}
