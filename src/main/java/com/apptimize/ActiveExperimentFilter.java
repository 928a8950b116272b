package com.apptimize;

/**
 * Whether the current node is live: inside an experiment that passes the id filter, within a
 * session range of its rules, and targeted (enabled and visible) for this user.
 */
class ActiveExperimentFilter extends StackedFilter<Node, Boolean> {
    private SessionRangeFilter rangeFilter;
    private VariantFilter variantFilter;
    private ExperimentIdFilter experimentFilter;

    ActiveExperimentFilter() {
        super(Node.class, true);
    }

    @Override
    protected Boolean transform(Node node) {
        return peek() && experimentFilter.peek() && rangeFilter.peek()
                && variantFilter.isEnabled() && variantFilter.isVisible();
    }

    static SessionRangeFilter setRangeFilter(ActiveExperimentFilter filter, SessionRangeFilter value) {
        filter.rangeFilter = value;
        return value;
    }

    static VariantFilter setVariantFilter(ActiveExperimentFilter filter, VariantFilter value) {
        filter.variantFilter = value;
        return value;
    }

    static ExperimentIdFilter setExperimentFilter(ActiveExperimentFilter filter, ExperimentIdFilter value) {
        filter.experimentFilter = value;
        return value;
    }
}
