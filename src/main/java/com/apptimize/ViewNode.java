/*
 * Mirrors one Android view in a tree of synced nodes, holding the view only weakly so that once it
 * is collected most operations return early or empty. Each node derives its ComponentScope from
 * its parent's scope plus its own identifying info and property overrides. onFlush rebuilds that
 * scope, flushes the children, dispatches the recorded change events and posts a property sync.
 * onSync rebuilds the child list and clears overrides on old nodes missing from the new tree,
 * toJson serializes the subtree, and onPause/onResume dispatch pending operations of matching
 * kinds.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements SyncController {
    static final String TAG = ViewNode.class.getSimpleName();
    // Encoded string constants, decoded once at class load.
    static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };
    /**
     * Re-read by every method; a null result means the view is gone and the method falls back to
     * an empty result or does nothing.
     */
    private final WeakReference<View> viewRef;
    private Tracked parent;
    private final ViewNodeFactory factory;
    private final ActionDispatcher dispatcher;
    private final EventSink eventSink;
    /**
     * Empty until onStart or onSync fills it, so flushes before that reach no children.
     */
    private List<SyncController> children;
    private Integer index;
    /**
     * Set by onClose; after that attach keeps the old parent and index, and propagate with deep
     * false returns early.
     */
    private boolean locked = false;
    private Integer stateHash = null;
    /**
     * Replaced on each applied state and read by onPause and onResume.
     */
    private List<PendingOp> pendingOps = new ArrayList<>();
    /**
     * Values to force onto the view, fed into scope resolution and compared against the view's
     * live values in applyOverridesTo.
     */
    Map<PropertyExtractor, Object> overrides;
    ComponentScope currentState;
    final ViewPropertyRegistry resolver;
    /**
     * True while applyOverridesTo walks the overrides; register returns at once while it is set.
     */
    boolean notifying = false;
    /**
     * Bindings whose register call is still running, so a nested register for the same binding
     * returns instead of recursing.
     */
    private Set<Binding<?, ?, ?>> activeBindings = new HashSet<>();

    public ViewNode(View v, Tracked parent, Integer index, ViewNodeFactory factory) {
        this.viewRef = new WeakReference<>(v);
        this.parent = parent;
        this.index = index;
        this.overrides = new HashMap<>();
        this.factory = factory;
        this.resolver = factory.getResolver();
        this.dispatcher = factory.getDispatcher();
        this.eventSink = factory.getEventSink();
        children = new ArrayList<>();

        currentState = ComponentScope.empty();

        if (ViewNodeFactory.DEBUG) {
            Counters.count++;
        }
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 120;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    @Override
    public void onStart() {
        // Flushes while children still holds the previous list (empty on a new node), then builds
        // the child list that later flushes will reach.
        onFlush();
        children = collectChildren();
    }

    @Override
    public void attach(Tracked parent, Integer index) {
        // The flush below still runs when locked, rebuilding state from the unchanged parent and
        // index.
        if(!locked) {
            this.parent = parent;
            this.index = index;
        }

        onFlush();
    }

    @Override
    public void onClose() {
        locked = true;
    }

    /**
     * Needs a non-null parent whenever the view is alive; the parent's scope resolves this node's
     * info together with its overrides.
     */
    private ComponentScope buildState() {
        View v = viewRef.get();

        if (v == null) {
            return ComponentScope.empty();
        }

        ComponentScope parentState = parent.getScope();
        AttributeMap info = createInfo(v);
        return parentState.resolve(info, new OverrideContext(resolver, v, overrides));
    }

    @Override
    public void onFlush() {
        applyState(buildState());
    }

    private void applyState(ComponentScope newState) {
        // Skipping here leaves pendingOps and stateHash as they were; since currentState starts
        // empty, a node whose view is already gone never logs or flushes.
        if (currentState.isEmpty() && newState.isEmpty()) {
            return;
        }

        // The logged count is from the old state, before it is replaced.
        EventLogger.logEventWithStack(
                strings[9] + index + strings[11] + currentState.getChanges().size(),
                viewRef.get()
        );

        // Assigned before the children flush, because each child's buildState reads this node's
        // scope through getScope.
        currentState = newState;

        for (SyncController child : children) {
            child.onFlush();

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }

        // Events come from the new state, so each change is dispatched once per applied state.
        for (ChangeRecord change: currentState.getChanges()) {
            EventLogger.logEvent(strings[10], change);
            eventSink.dispatchEvent(change.getEvent());

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }

        pendingOps = currentState.getPendingOps();
        registerView();
        stateHash = newState.getHash();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * A child's index is its position in the ViewGroup, counting skipped children: if child 0
     * fails shouldBind, child 1 still gets index 1.
     */
    protected List<SyncController> collectChildren() {
        List<SyncController> list = new ArrayList<>();
        View v = viewRef.get();

        if (v == null) {
            return list;
        }

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int count = group.getChildCount();

            for (int i = 0; i < count; i += 1) {
                if (factory.shouldBind(group.getChildAt(i)) || ViewNodeFactory.DEBUG) {
                    list.add(factory.createNode(group.getChildAt(i), this, i));
                }

                if (ViewNodeFactory.DEBUG) {
                    break;
                }
            }
        }

        return list;
    }

    @Override
    public void onSync() {
        List<SyncController> oldChildren = children;
        // The new subtree is gathered into a set, then each old child propagates with it, so any
        // old node not found there has its overrides cleared.
        children = collectChildren();
        Set<Tracked> newNodes = new HashSet<>();
        collectNodes(newNodes);
        for (SyncController child : oldChildren) {
            child.propagate(false, newNodes);

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<Tracked> nodes) {
        for (SyncController child : children) {
            nodes.add(child);
            child.collectNodes(nodes);

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Must be called from within the dispatcher, which the assertion enforces before any view
        // is read.
        dispatcher.assertInDispatch();

        View v = viewRef.get();

        if (v == null) {
            return new JSONObject();
        }

        JSONObject json = describeView(v);
        JSONArray childList = new JSONArray();
        JSONArray properties = resolver.collectProperties(v);

        // Fills the output field of each property before serialization, so JSON shows forced
        // values rather than only the view's own.
        applyOverrides(v, properties);

        // An empty list is only logged; the node is still serialized with its children.
        if (properties.length() == 0) {
            Logger.verboseDefaultTag(TAG, strings[6] + v.getClass().getName());
        }

        for (Tracked child : children) {
            childList.put(child.toJson());

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }

        json.put(strings[7], childList);
        json.put(strings[8], properties);
        return json;
    }

    private void applyOverrides(View source, JSONArray properties) throws JSONException {
        for(int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            String name = property.getString(strings[26]);
            Binding<?, ?, ?> binding = resolver.findProperty(source, name);
            Object value;

            // A property with an override reports the override value; otherwise its own value is
            // copied under the output key.
            if (this.overrides.containsKey(binding)) {
                value = this.overrides.get(binding);

                if (ViewNodeFactory.DEBUG) {
                    value = property.get(strings[25]);
                }
            } else {
                value = property.get(strings[25]);
            }

            property.put(strings[24], value);

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }

    @Override
    public ComponentScope getScope() {
        return currentState;
    }

    @Override
    public List<AttributeMap> getChain() {
        View v = viewRef.get();

        if (v == null) {
            return new ArrayList<>();
        }

        // Recurses to the root and appends this node's info last, so the list runs root first; the
        // parent's list must be mutable because it is added to here.
        List<AttributeMap> list = parent.getChain();
        list.add(createInfo(v));
        return list;
    }

    protected AttributeMap createInfo(View v) {
        return InfoFactory.create(
                v.getClass(),
                strings[1],
                this.index);
    }

    private JSONObject describeView(View v) throws JSONException {
        // The view's left and top are shifted by this offset so positions are reported relative to
        // the activity rather than the direct parent.
        Point offset = ActivityViews.getOffset(v);
        JSONObject info = new JSONObject();

        if (DebugOptions.debugViewInfo) {
            info.put(strings[13], JSONObject.quote(v.toString()));
        }

        info.put(strings[20], v.getLeft() + offset.x)
                .put(strings[16], v.getClass().getName())
                .put(strings[17], AttributeMap.toJsonArray(getChain()))
                .put(strings[14], clickableTags(v))
                .put(strings[18], describeExtras(v))
                .put(strings[15], v.getWidth())
                .put(strings[12], v.getTop() + offset.y)
                .put(strings[19], v.getHeight())
                .put(strings[22], ActivityViews.getBounds(v));

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            info.put(strings[21], ChildrenJson.toJson(g));
        }

        return info;
    }

    private JSONObject describeExtras(View v) {
        return new ExtrasJson(this, v);
    }

    /**
     * Holds a single tag when the view is clickable, otherwise it is empty.
     */
    protected JSONArray clickableTags(View v) {
        JSONArray result = new JSONArray();

        if (v.isClickable()) {
            result.put(strings[23]);
        }

        return result;
    }

    @Override
    public void propagate(boolean deep, Set<Tracked> parentNodes) {
        // A deep call reaches locked nodes; the recursion below always passes false, so a locked
        // descendant stops its own branch.
        if (locked && !deep) {
            return;
        }

        if (!parentNodes.contains(this)) {
            clearOverrides();
        }

        for (Tracked child : children) {
            child.propagate(false, parentNodes);

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }

    private void clearOverrides() {
        // An empty exclude set means every override is checked against the view.
        applyOverridesTo(Collections.<Binding>emptySet());
    }

    void applyOverridesTo(Collection<Binding> exclude) {
        // Must run on the dispatcher's thread; the check runs before the view is read.
        dispatcher.assertOnThread();

        final View target = viewRef.get();

        if (target == null) {
            return;
        }

        // The previous flag is restored in finally, so a nested call leaves the outer value intact
        // and the early return on empty overrides still resets it.
        boolean wasNotifying = notifying;
        notifying = true;

        try {
            if (overrides.isEmpty()) {
                return;
            }

            for (Iterator<Map.Entry<PropertyExtractor, Object>> iter = overrides.entrySet().iterator(); iter.hasNext();) {
                final Map.Entry<PropertyExtractor, Object> entry = iter.next();
                final PropertyExtractor binding = entry.getKey();

                if (exclude.contains(binding) && !ViewNodeFactory.DEBUG) {
                    continue;
                }

                // A value that cannot be read is treated as differing, so the override is re-applied.
                boolean notEqual = true;

                try {
                    // Only overrides whose live value already matches are skipped; mismatches and
                    // unreadable values get an apply task posted to the view.
                    if (JsonMaps.valuesEqual(binding.read(target), entry.getValue())) {
                        notEqual = false;
                    }
                } catch (ConversionException e) {
                    Logger.warningWithThrowable(TAG, strings[4] + binding.name(), e);
                } catch (JSONException e) {
                    Logger.warningWithThrowable(TAG, strings[5] + binding.name(), e);
                }

                if (notEqual) {
                    dispatcher.postToView(target, new OverrideApply(this, binding, target, entry.getValue()));
                }

                if (ViewNodeFactory.DEBUG) {
                    break;
                }
            }
        } finally {
            notifying = wasNotifying;
        }
    }

    private void applyOverride(final Binding<?, ?, ?> binding) {
        // Main thread only; the check runs before the override lookup, so it throws even when
        // there is nothing to apply.
        if (!Guard.isMainThread()) {
            throw new IllegalStateException(strings[3]);
        }

        if (!overrides.containsKey(binding)) {
            return;
        }

        View v = viewRef.get();

        if (v == null) {
            return;
        }

        // Runs through the dispatcher synchronously, so the task has finished before register goes
        // on to flush.
        dispatcher.runSynchronized(new SaveOriginalValueTask(this, binding, v));
    }

    private void registerView() {
        View v = viewRef.get();

        if (v == null) {
            return;
        }

        dispatcher.postToViewSafely(v, new ViewPropertySyncTask(this, v));
    }

    @Override
    public <S, T, V> void register(Binding<S, T, V> binding, Method method) {
        // Ignored while overrides are being walked, so registrations raised during that pass do
        // not trigger another apply and flush.
        if (notifying) {
            return;
        }

        if (activeBindings.contains(binding)) {
            return;
        }

        try {
            // Removed in finally, so a later register for the same binding works even if applying
            // or flushing threw.
            activeBindings.add(binding);

            if (DebugOptions.reportRegistrations) {
                Reporter.report(binding, method);
            }

            applyOverride(binding);
            onFlush();
        } finally {
            activeBindings.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onPause() {
        for (PendingOp op : pendingOps) {
            // Only operations whose kind matches this constant are sent here; onResume matches a
            // different one.
            if (op.getKind().equals(strings[0])) {
                eventSink.dispatchEvent(op.getPayload());
            }

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }

    @Override
    public void onResume() {
        for (PendingOp op : pendingOps) {
            if (op.getKind().equals(strings[2])) {
                eventSink.dispatchEvent(op.getPayload());
            }

            if (ViewNodeFactory.DEBUG) {
                break;
            }
        }
    }
}
