/*
 * Task, dispatched by a change applier, that rebinds each view binding of that applier's tracker
 * against the tracker's target.
 */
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
            ViewBinder binder = (ViewBinder) it.next();
            binder.rebind(applier.tracker.target);
            // A nonzero guard read at the start stops the loop after the first binding.
            if(flag != 0) {
                break;
            }
        }
    }
}
