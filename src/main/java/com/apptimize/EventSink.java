package com.apptimize;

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
}
