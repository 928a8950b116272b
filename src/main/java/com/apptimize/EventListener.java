/*
 * Listener interface with one method per event kind; six receive a JSONObject payload, while
 * onReset and onComplete take none.
 */
package com.apptimize;

import org.json.JSONObject;

public interface EventListener {

    void onSettingsChanged(JSONObject settings);

    void onUserUpdated(JSONObject userInfo);

    void onConfigLoaded(JSONObject config);

    void onReset();

    void onExperimentAssigned(JSONObject experiment);

    void onFeatureEvent(JSONObject featureState);

    void onErrorEvent(JSONObject error);

    void onComplete();
}
