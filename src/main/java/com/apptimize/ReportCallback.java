package com.apptimize;

/**
 * Handles {@link ExperimentManager#SYNC_EVENT} for a {@link SyncManager}: writes its entries to the
 * debug log.
 */
class ReportCallback extends BaseTask {
    final SyncManager manager;
    final SdkContext context;

    ReportCallback(SyncManager manager, SdkContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        EventLogger.logValues(SyncManager.logTag, manager.getState().getEntries());
    }
}
