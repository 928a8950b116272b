package com.apptimize;

/**
 * Writes, for each experiment of the config, how the filters decided it to the debug log,
 * and hands the experiments found live to the next handler, if any.
 */
class EnrollmentHandler extends CompositeHandler {
    private final CompositeHandler next;
    private VariantFilter variantFilter;
    private ExperimentIdFilter experimentFilter;
    private ActiveExperimentFilter activeFilter;

    EnrollmentHandler(CompositeHandler next) {
        this.next = next;
    }

    @Override
    void handle(Node node) {
        if (!(node instanceof AbVariant)) {
            return;
        }
        AbVariant variant = (AbVariant) node;
        EventLogger.logEvent("", variant.getExperimentId());
        EventLogger.logEvent("", experimentFilter.peek());
        EventLogger.logEvent("", variantFilter.isEnabled());
        EventLogger.logEvent("", activeFilter.peek());
        if (next != null && activeFilter.peek()) {
            next.handle(node);
        }
    }

    static VariantFilter setVariantFilter(EnrollmentHandler handler, VariantFilter value) {
        handler.variantFilter = value;
        return value;
    }

    static ExperimentIdFilter setExperimentFilter(EnrollmentHandler handler, ExperimentIdFilter value) {
        handler.experimentFilter = value;
        return value;
    }

    static ActiveExperimentFilter setActiveFilter(EnrollmentHandler handler, ActiveExperimentFilter value) {
        handler.activeFilter = value;
        return value;
    }
}
