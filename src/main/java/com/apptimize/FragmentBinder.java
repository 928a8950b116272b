package com.apptimize;

import android.view.View;

/**
 * Binds fragments' views: when a fragment's view appears, and when a fragment's pager position changes.
 */
class FragmentBinder {
    final ActivityTracker tracker;

    FragmentBinder(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    void onViewCreated(Object fragment, View root, Integer pageAdapterPosition) {
        tracker.dispatcher.dispatch(new FragmentVisibilityTask(tracker, fragment, root, pageAdapterPosition));
    }

    void onPositionChanged(Object fragment, int position, ViewBinder binder) {
        tracker.dispatcher.dispatch(new FragmentRootTask(this, fragment, position, binder));
    }
}
