/*
 * Ties a UI component and a comparison scope to a tree of view nodes rooted at one view. Each
 * static factory builds the component through ReflectionUtil from a fixed name and a class. The
 * private constructor then derives the scope from that component and has the factory create and
 * flush the root node. Later, replaceComponent or rebind re-derive the scope and flush the root
 * again, while the Tracked methods delegate to the root node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewBinder implements Tracked {

    /**
     * Builds the component from the managed object's class, and closes the root node right after
     * its first flush, unlike the other two factories.
     */
    public static ViewBinder createForObject(Object managedObject, View managedView, Integer indexHint, ComponentScope scope, ViewNodeFactory factory) {
        UiComponent managedComponent = ReflectionUtil.createComponent(
                strings[0],
                managedObject.getClass(),
                null,
                indexHint
        );

        ViewBinder binder = new ViewBinder(managedComponent, managedView, scope, factory);
        binder.rootNode.onClose();

        return binder;
    }

    /**
     * Uses the classes of the handle's value and of the activity; the root is whatever view the
     * caller passes.
     */
    public static ViewBinder createForViewHierarchy(ObjectHandle handle, Activity activity, View rootView, ComponentScope scope, ViewNodeFactory factory) {
        UiComponent component = ReflectionUtil.createComponent(
                strings[1],
                handle.getValue().getClass(),
                activity.getClass()
        );

        return new ViewBinder(component, rootView, scope, factory);
    }

    public static ViewBinder createForActivity(Activity activity, ComponentScope scope, ViewNodeFactory factory) {
        UiComponent component = ReflectionUtil.createComponent(
                strings[2],
                activity.getClass(),
                null
        );

        return new ViewBinder(component, ActivityViews.rootViewOf(activity), scope, factory);
    }

    public void replaceComponent(UiComponent uiComponent, ComponentScope componentScope) {
        component = uiComponent;

        // The component is set first because rebind derives the new scope from it.
        rebind(componentScope);
    }

    private ViewBinder(UiComponent component, View rootView, ComponentScope scope, ViewNodeFactory factory) {
        // Runs before any field is set, so if it throws, no binder is built.
        factory.getController().verify();

        this.component = component;
        // The component is assigned first because resolveScope reads it.
        this.scope = resolveScope(scope);

        // The root node receives this binder as owner with no index, after the component and scope
        // are set.
        rootNode = factory.createRootNode(rootView, this, null);
        rootNode.onFlush();
    }

    public void rebind(ComponentScope componentScope) {
        scope = resolveScope(componentScope);
        rootNode.onFlush();
    }

    private ComponentScope resolveScope(ComponentScope componentScope) {
        // Each derivation gets a fresh default ComparatorOptions, so no options carry over between
        // rebinds.
        ComparatorOptions options = new ComparatorOptions();

        return componentScope.derive(getComponent(), options);
    }

    @Override
    public ComponentScope getScope() {
        return scope;
    }

    @Override
    public void collectNodes(Set<Tracked> tracked) {
        tracked.add(rootNode);
        rootNode.collectNodes(tracked);
    }

    @Override
    public void propagate(boolean deep, Set<Tracked> tracked) {
        // The deep flag is ignored; the root is always propagated with true.
        rootNode.propagate(true, tracked);
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    private JSONObject buildJson() {
        return rootNode.toJson();
    }

    @Override
    public List<AttributeMap> getChain() {
        // A new one-element list holding the current component, so callers can change the list
        // without affecting this binder.
        List<AttributeMap> chain = new ArrayList<AttributeMap>();
        chain.add(getComponent());

        return chain;
    }

    private UiComponent getComponent() {
        return component;
    }

    public final SyncController rootNode;
    private UiComponent component;
    private ComponentScope scope;

    private static final String[] strings;

    // the strings are stored masked and unmasked when the class loads
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    default:
                        mask = 20;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        className = ViewBinder.class.getSimpleName();
    }

    private static final String className;
}
