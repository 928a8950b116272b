/*
 * Task that carries a style version and a style list and, when run, dispatches a style callback
 * built from itself through the tracker's dispatcher, so the styles are handled inside that
 * callback.
 */
package com.apptimize;

import java.util.List;

class StyleApplyTask extends BaseTask {

    final List styles;
    final ActivityTracker tracker;
    final Integer styleVersion;

    StyleApplyTask(ActivityTracker tracker, Integer styleVersion, List styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        tracker.dispatcher.dispatch(new StyleCallback(this));
    }
}
