package com.apptimize;

class NodeCallTask extends BaseTask {

    final ViewTreeBuilder builder;
    final SyncController node;

    NodeCallTask(ViewTreeBuilder builder, SyncController node) {
        this.builder = builder;
        this.node = node;
    }

    @Override
    public void run() {
        node.onSync();
    }
}
