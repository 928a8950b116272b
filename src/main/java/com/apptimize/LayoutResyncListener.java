package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Re-syncs the top node of a bound tree after each layout of the tree, so views added or removed are bound or
 * restored.
 */
class LayoutResyncListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ActionDispatcher dispatcher;
    private final SyncController node;

    LayoutResyncListener(ActionDispatcher dispatcher, SyncController node) {
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public void onGlobalLayout() {
        dispatcher.runSynchronized(new NodeSyncTask(this, node));
    }
}
