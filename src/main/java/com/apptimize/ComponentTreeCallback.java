/*
 * Adapts a PreviewSession to Callback: each invoke() calls PreviewSession.applyChanges on it with
 * false.
 */
package com.apptimize;

class ComponentTreeCallback implements Callback {
    final PreviewSession outer;

    ComponentTreeCallback(PreviewSession outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke() {
        PreviewSession.applyChanges(this.outer, false);
    }
}
