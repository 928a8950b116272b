package com.apptimize;

/**
 * Handles {@link ExperimentManager#EVENT_TYPE} for a {@link VariantManager}: sends the checksum of
 * its attribute store, so the other processes can check their copies against it.
 */
class ExperimentRefreshListener extends BaseTask {
    final VariantManager manager;

    ExperimentRefreshListener(VariantManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.stop();
    }
}
