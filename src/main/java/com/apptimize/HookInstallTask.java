/*
 * A task that, when run, calls the given AnalyticsHooks manager's hook-installing methods one
 * after another in a fixed order, and finally its logHookCount.
 */
package com.apptimize;

class HookInstallTask extends BaseTask {

    final AnalyticsHooks outer;
    HookInstallTask(AnalyticsHooks manager) {
        outer = manager;
    }

    @Override
    public void run() {
        outer.hookSuperProperties();
        outer.hookInstanceProperties();
        outer.hookJsonEvents();
        outer.hookInstanceClasses();
        outer.hookMapEvents();
        outer.hookScreenViews();
        outer.hookEventsWithExtra();
        outer.hookBundleEvents();
        outer.hookAttributedEvents();
        outer.logHookCount();
    }
}
