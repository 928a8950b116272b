package com.apptimize;

class ComponentInitTask extends BaseTask {

    final AnalyticsHooks outer;
    ComponentInitTask(AnalyticsHooks manager) {
        outer = manager;
    }

    @Override
    public void run() {
        outer.initSettings();
        outer.initStorage();
        outer.initLogging();
        outer.initNetwork();
        outer.initListeners();
        outer.initSession();
        outer.initMetadata();
        outer.initEvents();
        outer.initTimers();
        outer.finishInit();
    }
}
