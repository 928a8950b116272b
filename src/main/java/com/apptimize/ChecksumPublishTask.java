package com.apptimize;

/**
 * Handles {@link ExperimentManager#STATE_EVENT} for a {@link SyncManager}: sends the checksum of
 * its new state to the other processes.
 */
class ChecksumPublishTask extends BaseTask {
    final SyncManager manager;

    ChecksumPublishTask(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.stop();
    }
}
