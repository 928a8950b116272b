package com.apptimize;

/**
 * Handles {@link ExperimentManager#EVENT_TYPE} for a {@link VariantManager}: registers this process
 * with the service again so that it receives the replicated attribute calls.
 */
class ExperimentSyncListener extends BaseTask {
    final VariantManager manager;

    ExperimentSyncListener(VariantManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.resume();
    }
}
