/*
 * Registration interface that accepts StateListener listeners and ActivityLifecycleListener
 * callbacks.
 */
package com.apptimize;

public interface Callbacks {

    void addListener(StateListener listener);

    void addCallback(ActivityLifecycleListener callback);

}
