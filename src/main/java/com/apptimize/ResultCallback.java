package com.apptimize;

/**
 * Runs when a refresh of the config is done: records the result, then runs the follow-up task.
 */
class ResultCallback extends BaseTask {
    final StateProvider outer;
    final StateChange syncToken;
    final BaseTask next;

    ResultCallback(StateProvider provider, StateChange syncToken, BaseTask next) {
        this.outer = provider;
        this.syncToken = syncToken;
        this.next = next;
    }

    @Override
    public void run() {
        StateProvider.processSyncResult(outer, syncToken);
        if (next != null) {
            next.run();
        }
    }
}
