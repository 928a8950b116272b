package com.apptimize;

/**
 * The targeting outcome for one {@link VariantRequest}, as kept on the {@link VariantFilter} stack.
 */
class VariantDecision {
    final boolean enabled;
    final boolean active;
    final boolean visible;

    VariantDecision(DisplayState display, AssignmentState assignment, VisibilityState visibility) {
        this.enabled = display == DisplayState.ENABLED;
        this.active = assignment == AssignmentState.ASSIGNED;
        this.visible = visibility == VisibilityState.VISIBLE;
    }

    /** The decision above the first variant request: nothing has been ruled out yet. */
    static VariantDecision initial() {
        return new VariantDecision(DisplayState.ENABLED, AssignmentState.ASSIGNED, VisibilityState.VISIBLE);
    }
}
