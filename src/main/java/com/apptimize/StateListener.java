/*
 * Declares onStateChanged, a no-argument callback for listeners of state changes.
 */
package com.apptimize;

public interface StateListener {
    void onStateChanged();
}
