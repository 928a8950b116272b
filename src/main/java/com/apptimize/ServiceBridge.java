/*
 * Declares what a bridge to the background service offers: binding, the process id, events,
 * metrics, a reply listener, config requests, exit notice and flushing.
 */
package com.apptimize;

abstract class ServiceBridge {
    abstract void flush();
    abstract int getPid();
    abstract void bind();
    abstract void sendEvent(String type, String name, long checksum, Object[] args);
    abstract void sendMetric(String type, String name, long checksum, Object[] args);
    abstract void setListener(ServiceListener listener);
    abstract void requestConfig();
    abstract void notifyExit();
}
