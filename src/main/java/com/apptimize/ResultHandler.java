/*
 * Callback interface with one method that receives an activity callbacks object.
 */
package com.apptimize;

public interface ResultHandler {
    void onResult(ActivityCallbacks callbacks);
}
