package com.apptimize;

/**
 * Handles {@link ExperimentManager#SYNC_EVENT} for a {@link SyncManager}: resumes it on the SDK thread.
 */
class SyncCallback extends BaseTask {
    final SyncManager manager;
    final SdkContext context;

    SyncCallback(SyncManager manager, SdkContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        if (context.getStatus().isEnabled()) {
            manager.resume();
        }
    }
}
