/*
 * A task that, when run, tells its SyncController node to sync through onSync.
 */
package com.apptimize;

class NodeSyncTask extends BaseTask {

    final LayoutResyncListener builder;
    final SyncController node;

    NodeSyncTask(LayoutResyncListener builder, SyncController node) {
        this.builder = builder;
        this.node = node;
    }

    @Override
    public void run() {
        node.onSync();
    }
}
