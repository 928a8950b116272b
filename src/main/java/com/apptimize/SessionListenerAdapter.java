/*
 * Passes session events on to a StateProvider and decides, for variant changes, which of its
 * notifications apply.
 */
package com.apptimize;

class SessionListenerAdapter implements SessionListener {
    final StateProvider core;

    SessionListenerAdapter(StateProvider core) {
        this.core = core;
    }

    @Override
    public void onStateUpdated(boolean updated, StateChange change) {
        StateProvider.handleStateUpdated(this.core, updated, change);
    }

    @Override
    public void onSessionReset() {
        // Enrollments are refreshed before listeners are told that experiments were processed.
        this.core.refreshEnrollments();
        this.core.notifyExperimentsProcessed();
    }

    @Override
    public void onVariantChanged(FeatureSet previousVariant, FeatureSet newVariant, ChangeReason reason) {
        if(newVariant != null && reason == ChangeReason.ENROLLED) {
            this.core.enrollmentNotifier.notifyListeners();
        }

        // A disabled provider still handles a removal (a null new variant), so on a disabled
        // provider an ENROLLED change only notifies the enrollment listeners.
        if((newVariant == null || this.core.enabled) && reason != ChangeReason.UNCHANGED) {
            StateProvider.handleVariantChanged(this.core, previousVariant, newVariant);
        }
    }
}
