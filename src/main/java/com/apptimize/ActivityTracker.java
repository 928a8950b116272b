package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps a binder for each live activity and fragment view, and applies the visual changes to them.
 */
class ActivityTracker {

    static final String TAG = ActivityTracker.class.getSimpleName();
    static int flowGuard;

    // where the current list of visual changes comes from
    interface ChangeSource {
        List list();
    }

    // whether a list of visual changes may be applied
    interface ChangeValidator {
        boolean check(List changes);
    }

    // the visual changes of the config the data store has applied: the applied experiment values that are changes;
    // they may be applied while the data store runs
    static final class ConfigChanges implements ChangeSource, ChangeValidator {
        private final StateProvider dataStore;

        ConfigChanges(StateProvider dataStore) {
            this.dataStore = dataStore;
        }

        @Override
        public List list() {
            List<ChangeRecord> changes = new ArrayList<ChangeRecord>();
            FeatureSet config = dataStore.getConfigState();
            if (config == null) {
                return changes;
            }
            for (BaseValue value : config.getExperimentValues().values()) {
                ChangeRecord change = ComponentScope.record(value.getValue());
                if (change != null) {
                    changes.add(change);
                }
            }
            return changes;
        }

        @Override
        public boolean check(List changes) {
            return !dataStore.shutdown;
        }
    }

    // fragments whose view appeared while they were not visible, with their pager position
    static class PendingFragments {
        private final Map<Object, Integer> pending = new WeakHashMap<Object, Integer>();

        synchronized void remember(Object fragment, Integer position) {
            pending.put(fragment, position);
        }

        synchronized void forget(Object fragment) {
            pending.remove(fragment);
        }
    }

    final ChangeSource source;
    final ChangeValidator validator;
    final ComponentScope target;
    final ActionDispatcher dispatcher;
    final ViewNodeFactory nodeFactory;
    final boolean visibleOnly;
    final PendingFragments fragmentTracker = new PendingFragments();
    final Map<Object, Boolean> visibility = new WeakHashMap<Object, Boolean>();
    final FragmentBinder fragments = new FragmentBinder(this);

    private final Map<Activity, ViewBinder> activityBinders = new HashMap<Activity, ViewBinder>();
    private final Map<View, ViewBinder> fragmentBinders = new HashMap<View, ViewBinder>();

    ActivityTracker(ChangeSource source, ChangeValidator validator, ComponentScope target,
                    ActionDispatcher dispatcher, ViewNodeFactory nodeFactory, boolean visibleOnly) {
        this.source = source;
        this.validator = validator;
        this.target = target;
        this.dispatcher = dispatcher;
        this.nodeFactory = nodeFactory;
        this.visibleOnly = visibleOnly;
    }

    synchronized Iterable<ViewBinder> bindings() {
        List<ViewBinder> all = new ArrayList<ViewBinder>(activityBinders.values());
        all.addAll(fragmentBinders.values());
        return all;
    }

    // the binders of an activity: its own, then those of the fragment views in its window
    synchronized List<ViewBinder> bindings(Activity activity) {
        List<ViewBinder> binders = new ArrayList<ViewBinder>();
        if (activityBinders.containsKey(activity)) {
            binders.add(activityBinders.get(activity));
        }
        for (Map.Entry<View, ViewBinder> entry : fragmentBinders.entrySet()) {
            if (entry.getKey().getRootView() == ActivityViews.rootViewOf(activity)) {
                binders.add(entry.getValue());
            }
        }
        return binders;
    }

    synchronized void handleActivityCreated(Activity activity) {
        activityBinders.put(activity, ViewBinder.createForActivity(activity, target, nodeFactory));
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentViews(fragments), true);
    }

    // the platform fragments of an activity: their views are bound when they appear and unbound when they go
    static final class FragmentViews extends FragmentManager.FragmentLifecycleCallbacks {
        private final FragmentBinder binder;

        FragmentViews(FragmentBinder binder) {
            this.binder = binder;
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            binder.onViewCreated(f, v, null);
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
            binder.tracker.setFragmentChanged(null, f.getView());
        }
    }

    void handleActivityStarted(Activity activity) {
        dispatcher.dispatch(new ChangeApplier(this, true));
    }

    private synchronized void handleActivityDestroyed(Activity activity) {
        activityBinders.remove(activity);
    }

    static void handleActivityDestroyed(ActivityTracker tracker, Activity activity) {
        tracker.handleActivityDestroyed(activity);
    }

    // a binder for a fragment's view
    ViewBinder describe(Object fragment, View root, Integer pageAdapterPosition) {
        return ViewBinder.createForObject(fragment, root, pageAdapterPosition, target, nodeFactory);
    }

    // binds the view to the binder, or unbinds it when the binder is null
    synchronized void setFragmentChanged(ViewBinder binder, View root) {
        if (binder == null) {
            fragmentBinders.remove(root);
        } else {
            fragmentBinders.put(root, binder);
        }
    }

    void onFragment(Object fragment, Integer pageAdapterPosition) {
        fragmentTracker.remember(fragment, pageAdapterPosition);
    }
}
