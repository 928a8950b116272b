/*
 * Task whose run triggers onSync on the adapter-view node it was built with.
 */
package com.apptimize;

class AdapterNodeTask extends BaseTask {

    final AdapterViewBinder binder;
    final SyncController adapterViewNode;

    AdapterNodeTask(AdapterViewBinder binder, SyncController adapterViewNode) {
        this.binder = binder;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.onSync();
    }
}
