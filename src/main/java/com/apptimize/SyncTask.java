package com.apptimize;

/**
 * Tells the session listeners that the session was reset and the state must be synced again.
 */
class SyncTask extends BaseTask {
    final ExperimentConfigManager outer;

    SyncTask(ExperimentConfigManager manager) {
        this.outer = manager;
    }

    @Override
    public void run() {
        for (SessionListener listener : outer.listeners) {
            listener.onSessionReset();
        }
    }
}
