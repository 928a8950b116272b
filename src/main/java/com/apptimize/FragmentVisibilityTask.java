/*
 * Task that refreshes what the tracker holds for one fragment. It removes the fragment from the
 * fragment tracker, then either marks a description of the fragment as changed for its root view,
 * or reports the fragment to the tracker and clears the changed mark for that root.
 */
package com.apptimize;

import android.view.View;

class FragmentVisibilityTask extends BaseTask {

    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;
    final ActivityTracker tracker;

    FragmentVisibilityTask(ActivityTracker tracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        tracker.fragmentTracker.forget(fragment);
        Boolean visible = tracker.visibility.get(fragment);
        // The description path runs when the tracker is not limited to visible fragments or the
        // recorded visibility is true; a null visibility counts as not visible.
        if (!tracker.visibleOnly || visible != null && visible) {
            tracker.setFragmentChanged(tracker.describe(fragment, root, pageAdapterPosition), root);
            // With the guard at zero the task ends here; otherwise it also falls through to the
            // reporting steps below.
            if (ActivityTracker.flowGuard == 0) {
                return;
            }
        }
        tracker.onFragment(fragment, pageAdapterPosition);
        tracker.setFragmentChanged(null, root);
    }
}
