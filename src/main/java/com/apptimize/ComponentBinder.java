package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows the node bound to each view: it registers the view properties and their setter hooks once, and routes
 * each hooked setter call to the node of the view it was made on.
 */
class ComponentBinder {
    // hidden name of the text style property
    private static final String textStyleName = "";

    private final ViewPropertyRegistry registry;
    private final Map<View, SyncController> nodes = new WeakHashMap<View, SyncController>();
    private boolean verified = false;

    ComponentBinder(ViewPropertyRegistry registry) {
        this.registry = registry;
    }

    /** Registers the properties, and hooks their setters, before the first view is bound. */
    synchronized void verify() {
        if (verified) {
            return;
        }
        verified = true;
        registry.setHandler(this);
        AbsListViewHooks.register(registry);
        registry.registerAndHook(Binding.<Object, TextView, Integer>create(textStyleName,
                DebugFlags.HOOK_FLAG,
                TypeWrapper.of(Integer.class),
                new TypefaceStyleConverter()));
    }

    synchronized SyncController nodeFor(View view) {
        return nodes.get(view);
    }

    synchronized void track(View view, SyncController node) {
        nodes.put(view, node);
    }

    void onPropertySet(Object view, Binding<?, ?, ?> binding, Method method) {
        SyncController node = nodeFor((View) view);
        if (node != null) {
            node.register(binding, method);
        }
    }
}
