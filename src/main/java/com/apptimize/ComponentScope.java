package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visual changes, in a tree keyed by the component path (activity, then each view down the chain) that each
 * change targets. A scope made by create() is the tree; derive/resolve give the scope of one place in a bound view
 * tree: the nodes of the tree that match it, with their changes, from which the places below it resolve in turn.
 */
class ComponentScope {
    static int controlFlag;

    // keys of a change: its component path, its property values, its pending events, an event's kind and payload,
    // and the event the change sends when it is applied
    private static final String pathKey = "0";
    private static final String propertiesKey = "1";
    private static final String opsKey = "2";
    private static final String kindKey = "3";
    private static final String payloadKey = "4";
    private static final String eventKey = "5";

    private static final ComponentScope EMPTY = new ComponentScope(Collections.<ListVersioner>emptyList());

    private final List<ListVersioner> children = new ArrayList<ListVersioner>();
    // the changes of the matched nodes, and the nodes below them, when this scope was made: a view keeps the state
    // it was given until it is given a new one
    private final List<ChangeRecord> changes = new ArrayList<ChangeRecord>();
    private final List<ListVersioner> below = new ArrayList<ListVersioner>();
    private int version;

    @SuppressWarnings("unchecked")
    private ComponentScope(List<ListVersioner> matched) {
        for (ListVersioner node : matched) {
            changes.addAll(ListVersioner.getPreVersion(node));
            below.addAll(ListVersioner.getStrategy(node).children);
        }
    }

    static ComponentScope empty() {
        return EMPTY;
    }

    static ComponentScope create() {
        return new ComponentScope(Collections.<ListVersioner>emptyList());
    }

    /** Replaces the changes of the tree with a new list of ChangeRecords. */
    void apply(List changes) {
        apply(version + 1, changes);
    }

    /** Replaces the changes of the tree with those of the given version. */
    void apply(int newVersion, List changes) {
        version = newVersion;
        for (Object item : changes) {
            ChangeRecord record = (ChangeRecord) item;
            distribute(pathOf(record), Collections.singletonList(record), 0, newVersion);
        }
        updateVersion(newVersion);
    }

    /** @return the change a config value holds, or null when the value is not a change along a component path */
    static ChangeRecord record(Object value) {
        if (!(value instanceof Map) || !(((Map<?, ?>) value).get(pathKey) instanceof List)) {
            return null;
        }
        JSONObject change = JsonMaps.toJson((Map<?, ?>) value);
        JSONObject event = change.optJSONObject(eventKey);
        return new ChangeRecord(change, event == null ? new JSONObject() : event);
    }

    private static List<UiComponent> pathOf(ChangeRecord record) {
        JSONArray path = record.getChange().getJSONArray(pathKey);
        List<UiComponent> components = new ArrayList<UiComponent>();
        for (int i = 0; i < path.length(); i++) {
            components.add(new UiComponent(path.getJSONObject(i)));
        }
        return components;
    }

    /** Hands the changes to the child for path[depth], made if it is missing, which takes them on down the path. */
    void distribute(List<UiComponent> path, List<ChangeRecord> records, int depth, int newVersion) {
        UiComponent component = path.get(depth);
        for (ListVersioner child : children) {
            if (ListVersioner.getParent(child).equals(component)) {
                child.distribute(path, records, depth + 1, newVersion);
                return;
            }
        }
        children.add(ListVersioner.create(path.subList(depth + 1, path.size()), records, component, newVersion));
    }

    /** Drops the children that hold no change of this version; @return whether any child holds one */
    private boolean updateVersion(int newVersion) {
        boolean current = false;
        for (Iterator<ListVersioner> it = children.iterator(); it.hasNext();) {
            if (it.next().updateVersion(newVersion)) {
                current = true;
            } else {
                it.remove();
            }
        }
        return current;
    }

    static boolean updateVersion(ComponentScope scope, int one) {
        return scope.updateVersion(one);
    }

    ComponentScope derive(UiComponent component, ComparatorOptions options) {
        return match(component, options);
    }

    ComponentScope resolve(AttributeMap info, OverrideContext context) {
        return match(info, context);
    }

    private ComponentScope match(AttributeMap component, ValueSource source) {
        List<ListVersioner> found = new ArrayList<ListVersioner>();
        for (ListVersioner node : candidates()) {
            if (ListVersioner.getParent(node).countMatching(component, source) >= 0) {
                found.add(node);
            }
        }
        return new ComponentScope(found);
    }

    // the nodes that the place below this one can match
    private List<ListVersioner> candidates() {
        List<ListVersioner> all = new ArrayList<ListVersioner>(children);
        all.addAll(below);
        return all;
    }

    boolean isEmpty() {
        return getChanges().isEmpty() && candidates().isEmpty();
    }

    List<ChangeRecord> getChanges() {
        return new ArrayList<ChangeRecord>(changes);
    }

    List<PendingOp> getPendingOps() {
        List<PendingOp> ops = new ArrayList<PendingOp>();
        for (ChangeRecord change : getChanges()) {
            JSONArray list = change.getChange().optJSONArray(opsKey);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject op = list.getJSONObject(i);
                ops.add(new PendingOp(op.getString(kindKey), op.getJSONObject(payloadKey)));
            }
        }
        return ops;
    }

    Collection<PropertyDescriptor> descriptors() {
        List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
        for (ChangeRecord change : getChanges()) {
            JSONObject properties = change.getChange().optJSONObject(propertiesKey);
            if (properties == null) {
                continue;
            }
            for (Iterator<String> it = properties.keys(); it.hasNext();) {
                String name = it.next();
                descriptors.add(new PropertyDescriptor(name, properties.get(name)));
            }
        }
        return descriptors;
    }

    Integer getHash() {
        return getChanges().hashCode();
    }
}
