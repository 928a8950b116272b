/*
 * Routes each EventListener callback onto the held PreviewSession. User updates, settings changes
 * and resets go to its sync object. Experiment assignments are submitted, and loaded configs
 * posted, to its handler as tasks that capture this listener and the content. Errors are recorded
 * in its event log, and feature events refresh it. onComplete refreshes before resetting sync.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Forwards event listener callbacks to the component tree.
 */
class ServiceCallbacks implements EventListener {

    final PreviewSession componentTree;

    ServiceCallbacks(final PreviewSession componentTree) {
        this.componentTree = componentTree;
    }

    @Override
    public void onUserUpdated(JSONObject content) {
        componentTree.sync.updateUser(content);
    }

    @Override
    public void onSettingsChanged(JSONObject content) {
        componentTree.sync.flush();
    }

    @Override
    public void onReset() {
        componentTree.sync.finish();
    }

    @Override
    public void onExperimentAssigned(JSONObject content) {
        componentTree.handler.submit(new ExperimentTask(this, content));
    }

    @Override
    public void onFeatureEvent(JSONObject content) {
        componentTree.refresh();
    }

    @Override
    public void onConfigLoaded(JSONObject content) {
        componentTree.handler.post(new ComponentMessageTask(this, content));
    }

    @Override
    public void onErrorEvent(JSONObject event) {
        componentTree.eventLog.record(event);
    }

    @Override
    public void onComplete() {
        componentTree.refresh();
        componentTree.sync.reset();
    }

}
