/*
 * A task that calls onResume on its node; NodeBinder posts it to the view once the view is
 * attached.
 */
package com.apptimize;

class NodeResumeTask extends BaseTask {

    final NodeBinder binder;
    final SyncController node;

    NodeResumeTask(NodeBinder binder, SyncController node) {
        this.binder = binder;
        this.node = node;
    }

    @Override
    public void run() {
        node.onResume();
    }
}
