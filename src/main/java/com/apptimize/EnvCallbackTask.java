/*
 * Calls the manager's onReady callback only when the context's status is enabled and a callback is
 * set; otherwise run does nothing.
 */
package com.apptimize;

class EnvCallbackTask extends BaseTask {

    final EnvManager outer;
    final SdkContext env;

    EnvCallbackTask(EnvManager manager, SdkContext context) {
        outer = manager;
        env = context;
    }

    @Override
    public void run() {
        if (!env.getStatus().isEnabled()) return;

        if (outer.callback != null) {
            outer.callback.onReady();
        }
    }
}
