package com.apptimize;

import android.view.View;

/**
 * Sends a node's pending events when its view is attached to (resumes) or detached from (pauses) its window.
 */
class NodeBinder implements View.OnAttachStateChangeListener {
    private final ActionDispatcher dispatcher;
    private final SyncController node;

    NodeBinder(ActionDispatcher dispatcher, SyncController node) {
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        dispatcher.postToView(view, new NodeResumeTask(this, node));
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        node.onPause();
    }
}
