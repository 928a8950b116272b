/*
 * Callbacks for a state update with its change, a session reset, and a variant switch with its
 * reason.
 */
package com.apptimize;

interface SessionListener {
    void onStateUpdated(boolean updated, StateChange change);

    void onSessionReset();

    void onVariantChanged(FeatureSet previousVariant, FeatureSet newVariant, ChangeReason reason);
}
