package com.apptimize;

/**
 * Applies pushed styles, of their version, to the tracker's changes and rebinds every bound view tree.
 */
class StyleCallback extends BaseTask {
    final StyleApplyTask task;

    StyleCallback(StyleApplyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ActivityTracker tracker = task.tracker;
        tracker.target.apply(task.styleVersion, task.styles);
        for (ViewBinder binder : tracker.bindings()) {
            binder.rebind(tracker.target);
        }
    }
}
