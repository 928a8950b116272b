/*
 * Passes the receiver of every intercepted call to the tracker and ignores the method and its
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class InstanceHandler extends MethodHandlerBase {
    final ObjectTracker tracker;

    InstanceHandler(ObjectTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.track(self);
    }
}
