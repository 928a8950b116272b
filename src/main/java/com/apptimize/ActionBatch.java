/*
 * A task whose run posts an ActionRunTask wrapping itself to the main thread.
 */
package com.apptimize;

class ActionBatch extends BaseTask {

    final StateProvider outer;

    ActionBatch(StateProvider provider) {
        outer = provider;
    }

    @Override
    public void run() {
        Guard.runOnMainThread(new ActionRunTask(this));
    }
}
