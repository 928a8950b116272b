/*
 * Passes the session, change, snapshot and offline set to ExperimentConfigManager.applyIfNewer,
 * which decides whether to re-apply. The optional follow-up action runs afterwards.
 */
package com.apptimize;

import java.util.Set;

/**
 * Re-applies a stored config if no newer one is current, then runs the follow-up action.
 */
class ApplyIfNewerTask extends BaseTask {
    final ExperimentConfigManager outer;
    final Session session;
    final StateChange change;
    final Assignment snapshot;
    final Set<Long> offlineExperiments;
    final boolean finalUpdate;
    final StateSnapshot state;
    final BaseTask action;

    ApplyIfNewerTask(ExperimentConfigManager manager, Session session, StateChange change, Assignment snapshot,
                     Set<Long> offlineExperiments, boolean finalUpdate, StateSnapshot state, BaseTask action) {
        this.outer = manager;
        this.session = session;
        this.change = change;
        this.snapshot = snapshot;
        this.offlineExperiments = offlineExperiments;
        this.finalUpdate = finalUpdate;
        this.state = state;
        this.action = action;
    }

    @Override
    public void run() {
        // No lock is taken here, unlike in ApplyConfigTask.
        ExperimentConfigManager.applyIfNewer(outer, session, change, snapshot, offlineExperiments, finalUpdate, state);
        // Runs after the call returns, whatever applyIfNewer decided.
        if (action != null) {
            action.run();
        }
    }
}
