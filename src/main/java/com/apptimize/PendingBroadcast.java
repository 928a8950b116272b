package com.apptimize;

/**
 * A change-number mismatch seen by the service: tells every other process the sender's change number,
 * so that each one checks its own copy against it.
 */
class PendingBroadcast extends BaseTask {

    final ProcessBroadcaster outer;
    final String target;
    final String name;
    final Object[] args;
    final long changeNumber;
    final long expected;

    PendingBroadcast(ProcessBroadcaster broadcaster, String target, String name, Object[] args, long changeNumber, long expected) {
        this.outer = broadcaster;
        this.target = target;
        this.name = name;
        this.args = args;
        this.changeNumber = changeNumber;
        this.expected = expected;
    }

    @Override
    public void run() {
        synchronized (outer) {
            outer.broadcastChange(target, changeNumber);
        }
    }
}
