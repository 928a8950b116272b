package com.apptimize;

import org.json.JSONObject;

import java.util.Map;

/**
 * Receives analytics events from the SDK.
 */
public interface EventSink {
    /** Provide an event to the underlying analytics system.
     * @param eventName The name of the event
     * @param eventData The data of the event
     * @param sdkProperties Properties of the event
     */
    public void recordEvent(String eventName, EventData eventData, Map<String, Object> sdkProperties);

    /** A callback for the current session time.
     * @param sessionTimeMs The current session time in ms.
     */
    public void onSessionTime(long sessionTimeMs);

    /** A callback for each experiment whose value the app was served.
     * @param experimentId The id of the experiment.
     */
    public void onEnrolled(long experimentId);

    /** Provide an event that a visual change sends, given as JSON.
     * @param event The event, its name under the name key
     */
    default void dispatchEvent(JSONObject event) {
        recordEvent(event.optString(""), EventData.VIEW_EVENT, JsonMaps.<String, Object>toMap(event));
    }
}
