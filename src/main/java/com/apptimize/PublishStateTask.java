package com.apptimize;

/**
 * Tells the session listeners, on the main thread, the sync state of a newly applied config.
 */
class PublishStateTask extends BaseTask {
    final ExperimentConfigManager outer;
    final StateChange change;

    PublishStateTask(ExperimentConfigManager manager, StateChange change) {
        this.outer = manager;
        this.change = change;
    }

    @Override
    public void run() {
        for (SessionListener listener : outer.listeners) {
            listener.onStateUpdated(false, change);
        }
    }
}
