/*
 * Listens to an adapter's data and, on each change or invalidation, posts an AdapterNodeTask for
 * the node to the view through the dispatcher.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Re-syncs the node of an adapter view when its adapter's data changes.
 */
class AdapterViewBinder extends DataSetObserver {
    private final ActionDispatcher dispatcher;
    private final View view;
    private final SyncController node;

    AdapterViewBinder(ActionDispatcher dispatcher, View view, SyncController node) {
        this.dispatcher = dispatcher;
        this.view = view;
        this.node = node;
    }

    @Override
    public void onChanged() {
        dispatcher.postToView(view, new AdapterNodeTask(this, node));
    }

    @Override
    public void onInvalidated() {
        dispatcher.postToView(view, new AdapterNodeTask(this, node));
    }
}
