package com.apptimize;

import java.util.Map;

/**
 * Records the SDK's own events of a given type with their values in the event log.
 */
class EventDispatcher {
    private final SdkContext sdkContext;

    EventDispatcher(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    void dispatch(EventType type, Map<String, Object> values) {
        sdkContext.getEventLog().record(type, values);
    }
}
