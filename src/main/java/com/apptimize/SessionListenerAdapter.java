package com.apptimize;

class SessionListenerAdapter implements SessionListener {
    final ApptimizeCore core;

    SessionListenerAdapter(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void onStateUpdated(boolean updated, StateChange change) {
        ApptimizeCore.handleStateUpdated(this.core, updated, change);
    }

    @Override
    public void onSessionReset() {
        this.core.refreshAsync();
        this.core.notifyExperimentsProcessed();
    }

    @Override
    public void onVariantChanged(Variant previousVariant, Variant newVariant, ChangeReason reason) {
        if(newVariant != null && reason == ChangeReason.ENROLLED) {
            this.core.enrollmentNotifier.notifyListeners();
        }

        if((newVariant == null || newVariant.getState().isEnabled()) && reason != ChangeReason.UNCHANGED) {
            ApptimizeCore.handleVariantChanged(this.core, previousVariant, newVariant);
        }
    }
}
