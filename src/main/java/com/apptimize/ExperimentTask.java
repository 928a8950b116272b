package com.apptimize;

import org.json.JSONObject;

/**
 * An experiment the dashboard assigned, handed to the component tree on its handler.
 */
class ExperimentTask extends BaseTask {

    final ServiceCallbacks outer;
    final JSONObject content;

    ExperimentTask(ServiceCallbacks callbacks, JSONObject content) {
        this.outer = callbacks;
        this.content = content;
    }

    @Override
    public void run() {
        outer.componentTree.onExperimentAssigned(content);
    }
}
