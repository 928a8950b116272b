/*
 * Implements EventSink by passing each recorded event, with its data and SDK properties, and each
 * session time in milliseconds straight to the MessageDispatcher given at construction.
 */
package com.apptimize;

import java.util.Map;

class StoreCallback implements EventSink {

    final MessageDispatcher outer;

    StoreCallback(MessageDispatcher dispatcher, Object unused) {
        this.outer = dispatcher;
    }

    @Override
    public void recordEvent(String eventName, EventData eventData, Map<String, Object> sdkProperties) {
        outer.sendExperimentEvent(eventName, eventData, sdkProperties);
    }

    @Override
    public void onSessionTime(long sessionTimeMs) {
        outer.sendDuration(sessionTimeMs);
    }

    @Override
    public void onEnrolled(long experimentId) {
        // Intentionally no-op: the dashboard channel is sent no enrollments
    }
}
