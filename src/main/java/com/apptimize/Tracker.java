package com.apptimize;

import java.util.Map;

/**
 * Reports the cross-process bridge's own events through the SDK's event reporter.
 */
class Tracker {

    private final SdkContext.Reporter reporter;

    Tracker(SdkContext.Reporter reporter) {
        this.reporter = reporter;
    }

    void track(SdkEventType type, Map<String, Object> properties) {
        reporter.reportEvent(type, properties);
    }
}
