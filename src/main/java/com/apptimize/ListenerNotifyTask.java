package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask extends BaseTask {

    final ChangeApplier applier;

    ListenerNotifyTask(ChangeApplier applier) {
        this.applier = applier;
    }

    @Override
    public void run() {
        int flag = ActivityTracker.flowGuard;
        Iterator it = applier.tracker.bindings().iterator();
        while(it.hasNext()) {
            ViewBinder rootNode = (ViewBinder) it.next();
            rootNode.rebind(applier.tracker.target);
            if(flag != 0) {
                break;
            }
        }
    }
}
