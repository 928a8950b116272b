package com.apptimize;

class NodeFinishTask extends BaseTask {

    final NodeBinder binder;
    final SyncController node;

    NodeFinishTask(NodeBinder binder, SyncController node) {
        this.binder = binder;
        this.node = node;
    }

    @Override
    public void run() {
        node.onResume();
    }
}
