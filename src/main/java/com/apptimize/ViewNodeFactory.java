package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;

/**
 * Makes the nodes of bound view trees, and holds what they share: the property registry, the UI-thread
 * dispatcher and the sink of the change events.
 */
class ViewNodeFactory {
    static boolean DEBUG;
    static boolean enabled;
    static boolean flowGuard;

    private final ViewPropertyRegistry resolver;
    private final ActionDispatcher dispatcher;
    private final EventSink eventSink;
    private final ComponentBinder controller;

    ViewNodeFactory(ActionDispatcher dispatcher, EventSink eventSink) {
        this.dispatcher = dispatcher;
        this.eventSink = eventSink;
        this.resolver = new ViewPropertyRegistry();
        this.controller = new ComponentBinder(resolver);
    }

    ViewPropertyRegistry getResolver() {
        return resolver;
    }

    ActionDispatcher getDispatcher() {
        return dispatcher;
    }

    EventSink getEventSink() {
        return eventSink;
    }

    ComponentBinder getController() {
        return controller;
    }

    /** A stub is never drawn: it is replaced by the views it inflates. */
    boolean shouldBind(View view) {
        return !(view instanceof ViewStub);
    }

    /** @return the node of a child view, the one it already has re-attached at its place and re-synced, or a new one */
    SyncController createNode(View view, Tracked parent, int index) {
        SyncController existing = controller.nodeFor(view);
        if (existing != null) {
            existing.attach(parent, index);
            existing.onSync();
            return existing;
        }
        ViewNode node;
        if (view instanceof ViewGroup && ViewGroupUtils.isSupported((ViewGroup) view)) {
            node = new GroupChildCollector((ViewGroup) view, parent, index, this);
        } else if (parent instanceof GroupChildCollector) {
            node = new IndexedViewNode(view, parent, index, this);
        } else {
            node = new ViewNode(view, parent, index, this);
        }
        return start(view, node);
    }

    /** @return the node at the top of a bound view tree, re-synced when the tree's layout changes */
    SyncController createRootNode(View view, Tracked parent, Integer index) {
        SyncController existing = controller.nodeFor(view);
        if (existing != null) {
            existing.attach(parent, index);
            return existing;
        }
        SyncController node = start(view, new ViewNode(view, parent, index, this));
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutResyncListener(dispatcher, node));
        return node;
    }

    private SyncController start(View view, ViewNode node) {
        controller.track(view, node);
        view.addOnAttachStateChangeListener(new NodeBinder(dispatcher, node));
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            ((AdapterView<?>) view).getAdapter().registerDataSetObserver(new AdapterViewBinder(dispatcher, view, node));
        }
        node.onStart();
        return node;
    }
}
