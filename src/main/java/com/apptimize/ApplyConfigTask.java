/*
 * Under the config manager's lock, stores and applies the assignment only when there is no current
 * record or the current session version is not above this task's. The follow-up action then runs
 * outside the lock, whether or not anything was applied.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a new assignment and applies its config, unless a newer config was stored meanwhile;
 * then runs the follow-up action.
 */
class ApplyConfigTask extends BaseTask {
    final ExperimentConfigManager outer;
    final int version;
    final Assignment assignment;
    final Command command;
    final StateChange change;
    final Set<Long> offlineExperiments;
    final boolean finalUpdate;
    final StateSnapshot state;
    final BaseTask action;

    ApplyConfigTask(ExperimentConfigManager manager, int version, Assignment assignment, Command command,
                    StateChange change, Set<Long> offlineExperiments, boolean finalUpdate, StateSnapshot state,
                    BaseTask action) {
        this.outer = manager;
        this.version = version;
        this.assignment = assignment;
        this.command = command;
        this.change = change;
        this.offlineExperiments = offlineExperiments;
        this.finalUpdate = finalUpdate;
        this.state = state;
        this.action = action;
    }

    @Override
    public void run() {
        synchronized (outer) {
            Assignment current = outer.getCurrentRecord();
            // Equal versions still apply: current 5 with task 5 applies, while current 6 with task
            // 5 is skipped.
            if (current == null || current.getSession().getVersion() <= version) {
                // The record is stored and applied within the same lock, so no other holder of the
                // lock sees one without the other.
                outer.currentStore.set(assignment);
                ExperimentConfigManager.applyResult(outer, command, change, assignment, offlineExperiments, finalUpdate, state);
            }
        }
        // Runs after the lock is released, so the action does not hold the manager's lock.
        if (action != null) {
            action.run();
        }
    }
}
