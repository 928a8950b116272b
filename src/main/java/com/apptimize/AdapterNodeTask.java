package com.apptimize;

class AdapterNodeTask extends BaseTask {

    final AdapterViewBinder binder;
    final AdapterViewNode adapterViewNode;

    AdapterNodeTask(AdapterViewBinder binder, AdapterViewNode adapterViewNode) {
        this.binder = binder;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.onSync();
    }
}
